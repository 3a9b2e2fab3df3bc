// CoTaxi's Parse backend for local runs and tests: parse-server on PostgreSQL/PostGIS.
// Every setting can be changed by an environment variable; the defaults fit scripts/backend.sh.
'use strict';

const path = require('path');
// parse-server's own log files: read when it is required, so set before that
process.env.PARSE_SERVER_LOGS_FOLDER = process.env.PARSE_SERVER_LOGS_FOLDER || path.join(__dirname, 'run', 'logs');
const { ParseServer } = require('parse-server');
const RecordingPushAdapter = require('../stubs/parse/push-adapter.js');

const host = process.env.PARSE_HOST || '127.0.0.1';
const port = Number(process.env.PARSE_PORT || 1337);
const mountPath = '/parse';

ParseServer.startApp({
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://cotaxi:cotaxi@127.0.0.1:5432/cotaxi',
  appId: process.env.PARSE_APP_ID || 'cotaxi',
  masterKey: process.env.PARSE_MASTER_KEY || 'cotaxi-master',
  serverURL: process.env.PARSE_SERVER_URL || `http://${host}:${port}${mountPath}`,
  host,
  port,
  mountPath,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true, // the app creates its own classes
  enforcePrivateUsers: false, // riders read each other's names
  auth: {
    facebook: { module: path.join(__dirname, '..', 'stubs', 'parse', 'facebook-auth.js') },
  },
  push: { adapter: new RecordingPushAdapter() },
}).catch(err => {
  console.error('parse-server failed to start:', err);
  process.exit(1);
});
