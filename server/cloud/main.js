/* global Parse */
// Cloud code of the Lormeren app.

// reportUser: params { userId, reportMessage } -> marks that _User as reported.
Parse.Cloud.define('reportUser', async request => {
  const { userId, reportMessage } = request.params;
  const user = await new Parse.Query(Parse.User).get(userId, { useMasterKey: true });
  user.set('isReported', true);
  user.set('reportMessage', reportMessage);
  await user.save(null, { useMasterKey: true });
  return 'user reported';
});

// pushAndroid: params { userObjectID, data } -> pushes data as alert to that user's installations.
Parse.Cloud.define('pushAndroid', async request => {
  const { userObjectID, data } = request.params;
  const where = new Parse.Query(Parse.Installation).equalTo('userID', userObjectID);
  await Parse.Push.send({ where, data: { alert: data } }, { useMasterKey: true });
  return 'push sent';
});

// On PostgreSQL, $nearSphere always sorts nearest first and drops the requested order.
// With an order on another column, query the same circle with $geoWithin.$centerSphere instead.
// An order on the GeoPoint column itself keeps $nearSphere; that order key is dropped.
Parse.Cloud.beforeFind('Ads', request => {
  const json = request.query.toJSON();
  const where = json.where || {};
  const field = Object.keys(where).find(k => where[k] && where[k].$nearSphere);
  const order = (json.order || '').split(',').filter(Boolean);
  if (!field || !order.length) return;
  const rest = order.filter(o => o.replace(/^-/, '') !== field);
  if (rest.length === order.length) {
    const { $nearSphere: p, $maxDistance: radians, ...others } = where[field];
    if (radians === undefined) return;
    where[field] = { ...others, $geoWithin: { $centerSphere: [[p.longitude, p.latitude], radians] } };
  }
  json.order = rest.join(',');
  return Parse.Query.fromJSON('Ads', json);
});
