// Cloud code of CoTaxi.
'use strict';

// join_request: push to the installations of the user param_user (their `User` field).
// The app calls it from JoinRequest and FragmentChat with param_tag, param_user, param_text,
// param_title, param_request_object_id, param_name, param_departure, param_arrival,
// param_passengers_needed, param_facebookID and param_description; the push data carries
// alert = param_text, title = param_title and every param_* field as given, which the app's
// push receiver reads back. Returns nothing: the app waits with FunctionCallback<Float>.
Parse.Cloud.define('join_request', async request => {
  const params = request.params || {};
  if (!params.param_user) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'param_user is required');
  }
  const user = new Parse.User();
  user.id = params.param_user;
  const query = new Parse.Query(Parse.Installation);
  query.equalTo('User', user);

  const data = { alert: params.param_text, title: params.param_title };
  for (const key of Object.keys(params)) {
    if (key.startsWith('param_')) {
      data[key] = params[key];
    }
  }
  await Parse.Push.send({ where: query, data }, { useMasterKey: true });
});
