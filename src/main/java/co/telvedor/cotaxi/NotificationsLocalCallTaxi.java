/*
 * Receives the alarm that ParsePushReceiver schedules for an accepted request. It posts a
 * notification whose tap opens MainActivity with the request bundle, then schedules
 * NotificationsLocalGiveFeedback for 30 minutes later. The bundle stored under NotificationBundle
 * travels unchanged through each step, so every screen reached sees the same request fields.
 */
package co.telvedor.cotaxi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationsLocalCallTaxi extends BroadcastReceiver {
    private final String TAG = "LocalNotifCallTaxi";


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Local notification CALL TAXI received!!");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon_white)
                        .setContentTitle(context.getResources()
                                                 .getString(R.string.local_notification_time_expired_title))
                        .setContentText(context.getResources()
                                                 .getString(R.string.local_notification_time_expired_message))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);


        // The tap target is built from the bundle this alarm carried; that bundle includes
        // RequestObjectId, which makes MainActivity open JoinRequest.
        mBuilder.setContentIntent(getDialogPendingIntent(context, intent.getBundleExtra("NotificationBundle")));

        NotificationManager mNotificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        mNotificationManager.notify(9011, mBuilder.build());

        // Forwards the same bundle so the feedback step can pass it on to
        // ActivityGiveFeedbackList.
        Intent intentFeedback = new Intent(context.getApplicationContext(), NotificationsLocalGiveFeedback.class);
        intentFeedback.putExtra("NotificationBundle", intent.getBundleExtra("NotificationBundle"));

        // Request code 0 and the same receiver give an equal PendingIntent each time, so a new
        // alarm replaces any feedback alarm still pending, and FLAG_UPDATE_CURRENT gives it this
        // bundle.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
                                                                 intentFeedback, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // 1800000 ms is 30 minutes after this alarm fires. RTC_WAKEUP measures against wall-clock
        // time and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1800000, pendingIntent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, discarding any
     * existing one. As a result, onCreate runs with savedInstanceState null and reads these
     * extras.
     */
    private PendingIntent getDialogPendingIntent(final Context context, final Bundle bundle) {
        final Intent resultIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        resultIntent.putExtras(bundle);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                      Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.
                getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return resultPendingIntent;
    }

}
