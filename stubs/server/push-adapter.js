// STAND-IN for the push service (FCM): a Parse Server push adapter that sends nothing.
// It logs each Android push with the installations it was for and resolves.
module.exports = {
  getValidPushTypes() {
    return ['android'];
  },
  send(body, installations) {
    const to = installations.map(i => ({ objectId: i.objectId, userID: i.userID, deviceToken: i.deviceToken }));
    console.log('[push stand-in]', JSON.stringify({ data: body.data, installations: to }));
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  },
};
