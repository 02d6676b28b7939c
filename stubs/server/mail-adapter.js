// STAND-IN for the mail service: a Parse Server email adapter that sends nothing.
// It logs each mail (e.g. the password-reset and e-mail confirmation links). parse-server
// 7.5.4 only requires sendMail(); without sendPasswordResetEmail/sendVerificationEmail it
// builds the text itself.
module.exports = {
  sendMail({ to, subject, text }) {
    console.log('[mail stand-in]', JSON.stringify({ to, subject, text }));
    return Promise.resolve();
  },
};
