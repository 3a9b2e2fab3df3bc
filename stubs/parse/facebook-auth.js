// Stand-in for the Facebook sign-in service behind parse-server's `facebook` auth provider.
// It never reaches Facebook: auth data {"id": "<facebook user id>", "access_token": "<any
// non-empty string>"} is accepted as it is; anything without both is refused.
'use strict';

function validateAuthData(authData) {
  if (authData && typeof authData.id === 'string' && authData.id &&
      typeof authData.access_token === 'string' && authData.access_token) {
    return Promise.resolve();
  }
  // parse-server answers a plain Error as a Parse error (code 141) with this message.
  return Promise.reject(new Error('Facebook auth is invalid for this user.'));
}

function validateAppId() {
  return Promise.resolve();
}

module.exports = { validateAuthData, validateAppId };
