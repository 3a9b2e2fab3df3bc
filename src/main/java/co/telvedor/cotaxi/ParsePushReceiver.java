/*
 * Handles Parse pushes about requests. onPushOpen copies the push's JSON fields into a bundle and
 * starts MainActivity, which opens JoinRequest from it. onPushReceive sets a departure alarm for
 * NotificationsLocalCallTaxi when the alert text equals push_accepted_join_request. It then
 * decides whether the system notification is shown. The fields hold the most recently parsed
 * payload, and local_push_notifications reads them to build the alarm bundle.
 */
package co.telvedor.cotaxi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {
    private final String TAG = "ParsePushReceiver";

    private String name;
    private int passengers_needed;
    private String departure;
    private String arrival;
    private String facebookID;
    private String requestObjectId;
    private String description;


    @Override
    public void onPushOpen(final Context context, final Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        Log.i(TAG, "OPENING NOTIFICATION");

        try {
            // Every param_ key read below must be present, or getString/getInt throws
            // JSONException. The catch then logs it and MainActivity is not started.
            JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));

            Log.i(TAG, "onPushOpen " + data.toString());
            requestObjectId = data.getString("param_request_object_id");
            name = data.getString("param_name");
            departure = data.getString("param_departure");
            arrival = data.getString("param_arrival");
            passengers_needed = data.getInt("param_passengers_needed");
            facebookID = data.getString("param_facebookID");
            description = data.getString("param_description");

            Intent mainIntent = new Intent(context, MainActivity.class);

            Bundle mBundle = new Bundle();
            mBundle.putString("RequestObjectId", requestObjectId);
            mBundle.putString("name", name);
            mBundle.putString("departure", departure);
            mBundle.putString("arrival", arrival);
            mBundle.putInt("passengers_needed", passengers_needed);
            mBundle.putString("facebookID", facebookID);
            mBundle.putString("description", description);

            // Required because startActivity is called with a receiver's context rather than an
            // activity.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Add the bundle to the intent
            mainIntent.putExtras(mBundle);
            context.startActivity(mainIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPushReceive(final Context context, final Intent intent) {
        // Runs before the comparison with Globals.notificationRequestId at the end of this method.
        Utilities.setNotificationRequestIDFromSharedPreferences(context);

        String requestObject = null;
        String tagObjectId = null;

        JSONObject data;
        try {
            data = new JSONObject(intent.getStringExtra("com.parse.Data"));

            // The request id and tag are read before alert. If alert is missing, both are already
            // set and the show-or-hide decision below still runs; if param_tag is missing,
            // tagObjectId stays null and no notification is shown.
            requestObject = data.getString("param_request_object_id");
            Log.d(TAG, "request id from parse is: " + requestObject);
            tagObjectId = data.getString("param_tag");
            // Only an alert text exactly equal to the push_accepted_join_request resource starts
            // the departure-alarm path.
            if (data.getString("alert").equals(context.getResources().getString(R.string.push_accepted_join_request))) {
                Log.d(TAG, "user accepted. START SERVICE!!!");

                ParseQuery<ParseObject> requests_query = ParseQuery.getQuery("Requests");
                requests_query.whereEqualTo("objectId", requestObject);

                // The query runs in the background; goAsync keeps this receiver alive until its
                // callback has set the alarm.
                final PendingResult pendingResult = goAsync();
                requests_query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> listParseObject, ParseException e) {
                        try {
                            // Rethrowing sends a failed query into the catch below, which skips
                            // the alarm while still reaching finish().
                            if (e != null) {
                                throw e;
                            }

                            JSONObject requestData = new JSONObject(intent.getStringExtra("com.parse.Data"));

                            Log.i(TAG, "onPushReceive " + requestData.toString());
                            // The fields are set here, once the query has returned, so
                            // local_push_notifications reads this push's values.
                            requestObjectId = requestData.getString("param_request_object_id");
                            name = requestData.getString("param_name");
                            departure = requestData.getString("param_departure");
                            arrival = requestData.getString("param_arrival");
                            passengers_needed = requestData.getInt("param_passengers_needed");
                            facebookID = requestData.getString("param_facebookID");
                            description = requestData.getString("param_description");

                            // Queries by objectId, so there is one row, or none once the request
                            // was deleted, and then there is nothing to remind.
                            if (listParseObject.size() > 0) {
                                // Time_of_Departure is cast to Date. The milliseconds from now to
                                // that moment become the alarm offset passed to
                                // local_push_notifications.
                                final Date departureTime = (Date) listParseObject.get(0).get("Time_of_Departure");
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(departureTime);
                                local_push_notifications(context, Utilities.milisecondsFromCurrentTime(calendar));
                                Log.d(TAG, "time until local notification " +
                                        Utilities.milisecondsFromCurrentTime(departureTime) + " date " + calendar.toString());
                            }
                        } catch (ParseException | JSONException e1) {
                            e1.printStackTrace();
                        }
                        // Ends the goAsync extension after either outcome, so the broadcast is
                        // marked complete.
                        pendingResult.finish();
                    }
                });

            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Hide notifications about the request currently shown, except join requests
        if (tagObjectId != null) {
            // Suppressed only when the push is about the same request as
            // Globals.notificationRequestId and its tag is not join_tag. For example, a join_tag
            // push for that request is shown, and any push for a different request id is shown.
            // super.onPushReceive is what posts the notification.
            if (Globals.notificationRequestId.equals(requestObject) && !tagObjectId.equals(
                    context.getResources().getString(R.string.join_tag))) {
                Log.i(TAG, "NOT SHOWING NOTIFICATION");

            } else {
                super.onPushReceive(context, intent);
                Log.i(TAG, "SHOWING NOTIFICATION");
            }
        }
    }

    /**
     * Uses the same bundle keys as onPushOpen so MainActivity treats both alike. Request code 0
     * with FLAG_UPDATE_CURRENT means each new alarm replaces the pending one with its own extras,
     * so only the latest accepted request is reminded. A negative timeout is a time already past,
     * and the alarm fires at once.
     */
    private void local_push_notifications(final Context context, long milisecondsTimeout) {

        Bundle mBundle = new Bundle();
        mBundle.putString("RequestObjectId", requestObjectId);
        mBundle.putString("name", name);
        mBundle.putString("departure", departure);
        mBundle.putString("arrival", arrival);
        mBundle.putInt("passengers_needed", passengers_needed);
        mBundle.putString("facebookID", facebookID);
        mBundle.putString("description", description);

        final Intent intent = new Intent(context.getApplicationContext(), NotificationsLocalCallTaxi.class);
        intent.putExtra("NotificationBundle", mBundle);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Offset from the current wall-clock time. A departure two hours away gives 7200000 ms, so
        // the alarm fires at departure.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisecondsTimeout, pendingIntent);

        Log.d(TAG, "service for local notification started. remaining: " + milisecondsTimeout);
    }
}
