// Local Parse Server for the Lormeren app (PostgreSQL + PostGIS, files on disk).
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER ??= 'null'; // no ./logs files: log to stdout only (server.log)
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const pushAdapter = require('../stubs/server/push-adapter');
const mailAdapter = require('../stubs/server/mail-adapter');

process.chdir(__dirname); // the files adapter stores under ./files/, relative to the cwd

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 1337);
const MOUNT = '/parse';
const SERVER_URL = `http://${HOST}:${PORT}${MOUNT}`;

const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5433/parse',
  appId: process.env.APP_ID || 'lormeren-app-id',
  clientKey: process.env.CLIENT_KEY || 'lormeren-client-key',
  masterKey: process.env.MASTER_KEY || 'lormeren-master-key',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  appName: 'Lormeren',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: pushAdapter },
  emailAdapter: mailAdapter,
  verifyUserEmails: true, // sign-up and an e-mail change send a confirmation link; log-in is still allowed before it
  allowClientClassCreation: true, // the app creates its classes from the client
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  enforcePrivateUsers: false, // the app reads other users' names, avatars, hasBlocked
};

async function main() {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use(MOUNT, server.app);
  app.listen(PORT, HOST, () => console.log(`parse-server on ${SERVER_URL}`));
}
main().catch(e => { console.error(e); process.exit(1); });
