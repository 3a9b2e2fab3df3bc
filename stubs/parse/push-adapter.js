// Stand-in for device push delivery (FCM/APNS), a service that can't be had here.
// A parse-server push adapter that delivers nothing: it records every push it is asked
// to send as one JSON line appended to the file named by PUSH_LOG (default
// server/pushes.log), so that a run or test can hand the push to the app's
// ParsePushReceiver as the device would. Line format:
//   {"push_id":"<_PushStatus objectId>","time":"<ISO date>","data":{<push data>},"installations":[
//     {"objectId":"..","deviceType":"..","deviceToken":"..","installationId":"..","user":"<_User objectId or null>"}]}
// Every installation counts as delivered.
'use strict';

const fs = require('fs');
const path = require('path');

class RecordingPushAdapter {
  constructor(options = {}) {
    this.logFile = options.logFile || process.env.PUSH_LOG ||
      path.join(__dirname, '..', '..', 'server', 'pushes.log');
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations, pushId) {
    const targets = installations.map(i => ({
      objectId: i.objectId,
      deviceType: i.deviceType,
      deviceToken: i.deviceToken,
      installationId: i.installationId,
      user: i.User && i.User.objectId ? i.User.objectId : null,
    }));
    const line = JSON.stringify({ push_id: pushId, time: new Date().toISOString(), data: body.data, installations: targets });
    fs.mkdirSync(path.dirname(this.logFile), { recursive: true });
    fs.appendFileSync(this.logFile, line + '\n');
    return Promise.resolve(installations.map(i => ({
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
      transmitted: true,
    })));
  }
}

module.exports = RecordingPushAdapter;
