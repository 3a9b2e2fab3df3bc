/*
 * Final step of the local reminder chain. It receives the alarm set by NotificationsLocalCallTaxi
 * and posts a notification whose tap opens ActivityGiveFeedbackList with the same request bundle.
 */
package co.telvedor.cotaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotificationsLocalGiveFeedback extends BroadcastReceiver {
    private final String TAG = "LocalNotifGiveFeedback";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Local notification GIVE FEEDBACK!!");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification_icon_white)
                        .setContentTitle(context.getResources()
                                                 .getString(R.string.local_notification_give_ratings_title))
                        .setContentText(context.getResources()
                                                .getString(R.string.local_notification_give_ratings_message))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

        mBuilder.setContentIntent(getDialogPendingIntent(context, intent.getBundleExtra("NotificationBundle")));

        // Posting under 9011, the id NotificationsLocalCallTaxi also uses, replaces its
        // notification if that one is still shown, instead of adding a second.
        NotificationManager mNotificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        // mId allows you to update the notification later on.
        mNotificationManager.notify(9011, mBuilder.build());
    }

    /**
     * This PendingIntent targets a different activity class than the one in
     * NotificationsLocalCallTaxi, so request code 0 here does not match it. FLAG_UPDATE_CURRENT
     * puts the newest bundle into an existing equal PendingIntent. NEW_TASK is needed to start an
     * activity from a receiver's context.
     */
    private PendingIntent getDialogPendingIntent(final Context context, final Bundle bundle) {
        final Intent resultIntent = new Intent(context.getApplicationContext(), ActivityGiveFeedbackList.class);
        resultIntent.putExtras(bundle);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                      Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent resultPendingIntent = PendingIntent.
                getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return resultPendingIntent;
    }

}
