/*
 * Follows pushes about a ride request from delivery through the notification, the departure alarm
 * and the screens they open. Each test starts with push: it logs in a creator, saves a request,
 * logs in a second rider who registers a fresh token, and has a JoinRequest screen send a push to
 * that rider. push returns the recorded push JSON and leaves the fields request and joinRequest
 * pointing at that ride and screen. The tests feed that JSON to deliverPush, then read the shadow
 * NotificationManager and AlarmManager to see what was posted and scheduled. assertOpensTheRequest
 * follows a notification's intent into MainActivity and JoinRequest.
 */
package co.telvedor.cotaxi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestBase {

    /**
     * Overwritten by every push call, so after a second push it names the newer ride.
     */
    private ParseObject request;
    /**
     * The JoinRequest screen that sent the latest push. The second test leaves it running; the
     * first test destroys it.
     */
    private ActivityController<JoinRequest> joinRequest;

    @Test
    public void anAcceptedJoinPushIsShownRemindsAtDepartureAndOpensTheRequest() throws Exception {
        JSONObject push = push(R.string.push_accepted_join_request, R.string.push_title_accepted_join_request);
        // With this screen gone, no screen shows the ride when the accepted-join push arrives.
        joinRequest.pause().stop().destroy();

        // Requests to /classes/Requests are held while the test waits for slow.holding to turn
        // true, which means the receiver's ride lookup is still under way after deliverPush has
        // returned. Leaving the try block ends the hold.
        try (Network slow = Network.hold("/classes/Requests")) {
            deliverPush(push);
            waitUntil("the ride looked up while the receiver returns", () -> slow.holding);
        }
        waitUntil("the reminder set", () -> alarmFor(NotificationsLocalCallTaxi.class) != null);
        Notification shown = notifications().get(0);
        assertEquals(app.getString(R.string.push_accepted_join_request), shown.extras.getString(Notification.EXTRA_TEXT));
        ShadowAlarmManager.ScheduledAlarm reminder = alarmFor(NotificationsLocalCallTaxi.class);
        // The reminder must fire at the ride's departure time, give or take three seconds.
        assertEquals(request.getDate("Time_of_Departure").getTime(), reminder.getTriggerAtMs(), 3000.0);
        // The ride id travels inside the NotificationBundle extra of the alarm's saved intent.
        assertEquals(request.getObjectId(), shadowOf(reminder.operation).getSavedIntent().getBundleExtra("NotificationBundle").getString("RequestObjectId"));

        // Sending the content intent and then idling the looper lets the started activity be read
        // from the application shadow.
        shown.contentIntent.send();
        shadowOf(app.getMainLooper()).idle();
        assertOpensTheRequest(shadowOf(app).getNextStartedActivity());

        // An accepted push for a newer ride must replace the reminder. alarmFor returns the first
        // match, and the wait ends only once that match names the new request.
        deliverPush(push(R.string.push_accepted_join_request, R.string.push_title_accepted_join_request));
        waitUntil("the reminder of the latest ride", () -> request.getObjectId().equals(shadowOf(alarmFor(
                NotificationsLocalCallTaxi.class).operation).getSavedIntent().getBundleExtra("NotificationBundle").getString("RequestObjectId")));

        // The third push names a ride deleted before delivery. Waiting for the third onPushReceive
        // log line shows the push was read. It still posts a third notification, but it must not
        // move the reminder to the deleted ride.
        JSONObject deleted = push(R.string.push_accepted_join_request, R.string.push_title_accepted_join_request);
        request.delete();
        deliverPush(deleted);
        waitUntil("the push read", () -> ShadowLog.getLogsForTag("ParsePushReceiver").stream()
                .filter(log -> log.msg.startsWith("onPushReceive")).count() == 3);
        assertEquals(3, notifications().size());
        assertNotEquals(request.getObjectId(), shadowOf(alarmFor(NotificationsLocalCallTaxi.class).operation).getSavedIntent()
                .getBundleExtra("NotificationBundle").getString("RequestObjectId"));
    }

    @Test
    public void aPushAboutTheRequestOnScreenIsHiddenUnlessItIsAJoin() throws Exception {
        JSONObject join = push(R.string.push_join_request, R.string.new_request_alert);
        // Copies of the join push with their own push_id. The chat tag turns them into chat
        // pushes, and otherChat points at a request other than the one JoinRequest is showing.
        JSONObject chat = new JSONObject(join.toString()).put("push_id", "chat");
        chat.getJSONObject("data").put("param_tag", app.getString(R.string.chat_tag));
        JSONObject otherChat = new JSONObject(chat.toString()).put("push_id", "other chat");
        otherChat.getJSONObject("data").put("param_request_object_id", "another");

        // Only the chat about the request on screen is dropped. The join about that request and
        // the chat about another request each post a notification, and none of the three sets a
        // departure reminder.
        deliverPush(chat);
        assertEquals(0, notifications().size());
        deliverPush(join);
        assertEquals(1, notifications().size());
        deliverPush(otherChat);
        assertEquals(2, notifications().size());
        assertNull(alarmFor(NotificationsLocalCallTaxi.class));
    }

    @Test
    public void theDepartureReminderOpensTheRequestAndLaterAsksForRatings() throws Exception {
        deliverPush(push(R.string.push_accepted_join_request, R.string.push_title_accepted_join_request));
        waitUntil("the reminder set", () -> alarmFor(NotificationsLocalCallTaxi.class) != null);
        // Taken just before the reminder fires; it is the base for the rating alarm.
        long firedAt = System.currentTimeMillis();
        alarmFor(NotificationsLocalCallTaxi.class).operation.send();
        shadowOf(app.getMainLooper()).idle();

        // The time-up and rating notifications both use id 9011, so the later one replaces the
        // earlier in the manager.
        Notification timeUp = shadowOf(notificationManager()).getNotification(9011);
        assertEquals(app.getString(R.string.local_notification_time_expired_title),
                timeUp.extras.getString(Notification.EXTRA_TITLE));
        timeUp.contentIntent.send();
        assertOpensTheRequest(shadowOf(app).getNextStartedActivity());

        ShadowAlarmManager.ScheduledAlarm rating = alarmFor(NotificationsLocalGiveFeedback.class);
        // 30 * 60000 ms is thirty minutes after the reminder fired, with five seconds of slack.
        assertEquals(firedAt + 30 * 60000, rating.getTriggerAtMs(), 5000.0);
        rating.operation.send();
        shadowOf(app.getMainLooper()).idle();
        Notification rate = shadowOf(notificationManager()).getNotification(9011);
        assertEquals(app.getString(R.string.local_notification_give_ratings_title),
                rate.extras.getString(Notification.EXTRA_TITLE));
        rate.contentIntent.send();
        assertEquals(ActivityGiveFeedbackList.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A push the backend recorded for this device's rider about a fresh request, sent through
     * JoinRequest's own push call (which the creator's device makes on accept or join).
     */
    private JSONObject push(int text, int title) throws Exception {
        // The creator's id is later passed to the join intent, and the name Ilinca Dobre is what
        // assertOpensTheRequest expects to see on screen.
        JSONObject creator = profile("Ilinca", "Dobre");
        logIn(creator);
        request = saveRequest("Push " + UUID.randomUUID(), "Gara de Nord", 2, 90);
        ParseUser rider = logIn(profile("Sorin", "Lazar"));
        // A fresh token on each call means pushesTo sees only this push, which is why the wait
        // expects exactly one.
        String token = "token-" + UUID.randomUUID();
        registerForPush(token);
        joinRequest = Robolectric.buildActivity(JoinRequest.class,
                joinRequestIntent(app, request, "Ilinca Dobre", creator.getString("id"))).setup();
        joinRequest.get().parse_push_notifications(rider.getObjectId(), app.getString(text), app.getString(title));
        waitUntil("the push recorded", () -> pushesTo(token).size() == 1);
        return pushesTo(token).get(0);
    }

    /**
     * The intent must reach MainActivity, which forwards to JoinRequest for a result. After
     * MainActivity is recreated, the loop drains every later for-result start and fails if any of
     * them opens JoinRequest again, so the forward happens only once. The forwarded intent is then
     * started to check the creator name, the first Departure entry and the seat count.
     */
    private void assertOpensTheRequest(Intent main) {
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent join = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        assertEquals(JoinRequest.class.getName(), join.getComponent().getClassName());
        MainActivity recreated = activity.recreate().get();
        for (ShadowActivity.IntentForResult again; (again = shadowOf(recreated).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("the request opened again", JoinRequest.class.getName(), again.intent.getComponent().getClassName());
        }
        JoinRequest shown = Robolectric.buildActivity(JoinRequest.class, join).setup().get();
        assertEquals("Ilinca Dobre", text(shown, R.id.join_name));
        assertEquals(request.getJSONArray("Departure").optString(0), text(shown, R.id.join_departure));
        assertEquals("0 / 2", text(shown, R.id.join_passengers_needed));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets receiver, or null if none
     * does; callers rely on that null.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }
}
