/*
 * Covers the request screen against the Parse backend: joining, giving up, refusals, deletion by
 * the creator, expired requests, answering join requests and chat. Each user logs in on a new
 * device when the test needs that user's own installation and push token, so pushes can be read
 * back by token. Network.refuse and Network.hold make chosen backend calls fail or stall inside
 * try-with-resources blocks, and the screen's behaviour around them is checked. Backend writes
 * finish in the background, so their results are polled with waitUntil. The helpers at the end
 * build the screen, seed JoinRequest and MyRides objects, and find list rows.
 */
package co.telvedor.cotaxi;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JoinRequestTest extends AppTestBase {

    @Test
    public void joinSavesPendingRequestAndPushesTheCreator() throws Exception {
        JSONObject creator = profile("Ana", "Pop");
        // A fresh device gives the creator an installation of her own, which the token registered
        // next is tied to.
        logInOnNewDevice(creator);
        String creatorToken = registerForPush();
        // The installation is read back with the master key to prove the token and push type
        // reached the backend.
        JSONObject installation = masterGet("_Installation", ParseInstallation.getCurrentInstallation().getObjectId());
        assertEquals(creatorToken, installation.getString("deviceToken"));
        assertEquals("gcm", installation.getString("pushType"));
        // The departure is two hours ahead, so the request is still open to joins.
        ParseObject request = saveRequest("Join " + UUID.randomUUID(), "Gara de Nord", 2, 120);

        // The rider gets a separate device, so the push aimed at the creator's token cannot be
        // mistaken for one to the rider.
        ParseUser rider = logInOnNewDevice(profile("Bogdan", "Ene"));
        JoinRequest screen = open(request, creator);
        // Index 0 refuses the first call to /classes/JoinRequest, the lookup for an earlier join,
        // so the click ends in the first error toast.
        try (Network down = Network.refuse("/classes/JoinRequest", 0)) {
            joinButton(screen).performClick();
            waitUntil("the lookup's error toast", () -> ShadowToast.shownToastCount() == 1);
        }
        // Index 1 lets the lookup through and refuses the second call, the save, which gives the
        // second toast.
        try (Network down = Network.refuse("/classes/JoinRequest", 1)) {
            joinButton(screen).performClick();
            waitUntil("the save's error toast", () -> ShadowToast.shownToastCount() == 2);
        }
        // Both failures must show the same generic message.
        assertEquals(app.getString(R.string.error_something_went_wrong), ShadowToast.getTextOfLatestToast());
        // The third attempt runs with the network intact and must save the join.
        joinButton(screen).performClick();

        waitUntil("the join request saved", () -> !joinRequestsOf(rider, request).isEmpty());
        ParseObject join = joinRequestsOf(rider, request).get(0);
        assertEquals("pending", join.getString("Status"));
        waitUntil("the creator's push", () -> !pushesTo(creatorToken).isEmpty());
        JSONObject data = pushesTo(creatorToken).get(0).getJSONObject("data");
        assertEquals("Bogdan wants to join your ride", data.getString("alert"));
        // Only one push is allowed, so the two failed attempts must not have sent any.
        assertEquals(1, pushesTo(creatorToken).size());
        assertEquals(request.getObjectId(), data.getString("param_request_object_id"));
        // After joining, the rider sees a dialog with the join message.
        assertEquals(app.getString(R.string.join_request_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void givingUpFreesTheSeatAndPushesTheOthers() throws Exception {
        JSONObject creator = profile("Ioana", "Lazar");
        ParseUser creatorUser = logInOnNewDevice(creator);
        String creatorToken = registerForPush();
        ParseObject request = saveRequest("Give up " + UUID.randomUUID(), "Gara de Nord", 2, 120);
        ParseUser rider = logInOnNewDevice(profile("Horia", "Nistor"));
        // A pending join, a MyRides object and one taken seat put the rider on the ride, which
        // turns the join button into the give-up button.
        savePendingJoin(rider, creatorUser, request);
        saveRide(request, rider, creatorUser);
        request.put("Seats_Taken", 1);
        request.save();

        JoinRequest screen = open(request, creator);
        Button button = joinButton(screen);
        assertEquals(app.getString(R.string.give_up_ride), button.getText().toString());
        button.performClick();

        // The status string is compared exactly as the app stores it.
        waitUntil("the join request given up", () -> "gived up ride".equals(joinRequestsOf(rider, request).get(0).getString("Status")));
        // fetch reloads the request from the backend, so the check sees the freed seat and not the
        // local value.
        waitUntil("the seat freed", () -> request.fetch().getInt("Seats_Taken") == 0);
        waitUntil("the ride removed", () -> ParseQuery.getQuery("MyRides").whereEqualTo("Request", request)
                .whereEqualTo("Joined", rider).find().isEmpty());
        waitUntil("the creator's push", () -> !pushesTo(creatorToken).isEmpty());
        // The alert uses the rider's first name.
        assertEquals("Horia gave up the ride", pushesTo(creatorToken).get(0).getJSONObject("data").getString("alert"));
        assertEquals(app.getString(R.string.give_up_ride_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void joinIsRefusedWhenAskedTwiceSeatsFullOrLoggedOut() throws Exception {
        JSONObject creator = profile("Carmen", "Dinu");
        logIn(creator);
        // The open request has three free seats; the full one has its only seat taken.
        ParseObject open = saveRequest("Twice " + UUID.randomUUID(), "Gara de Nord", 3, 120);
        ParseObject full = saveRequest("Full " + UUID.randomUUID(), "Gara de Nord", 1, 120);
        full.put("Seats_Taken", 1);
        full.save();
        ParseUser rider = logIn(profile("Dan", "Stan"));

        joinButton(open(open, creator)).performClick();
        waitUntil("the first join saved", () -> !joinRequestsOf(rider, open).isEmpty());
        // A new screen for the same request must see the first join and refuse a second one
        // without saving it.
        joinButton(open(open, creator)).performClick();
        waitUntil("the already-asked toast", () -> app.getString(R.string.error_already_asked_to_join)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, joinRequestsOf(rider, open).size());

        // A join on the full request is refused with a toast and creates no JoinRequest.
        joinButton(open(full, creator)).performClick();
        waitUntil("the seats-taken toast", () -> app.getString(R.string.error_all_seats_taken)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(joinRequestsOf(rider, full).isEmpty());

        // Logged out, a join must ask for a login instead of saving.
        ParseUser.logOut();
        JoinRequest screen = open(full, creator);
        // Empties the queue of started activities, so the next one read is the one the dialog
        // starts.
        shadowOf(app).clearNextStartedActivities();
        joinButton(screen).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.ask_to_login_text_request_to_join), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog button posts before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyTheCreatorDeletesTheRequest() throws Exception {
        JSONObject creator = profile("Maria", "Stoica");
        ParseUser creatorUser = logIn(creator);
        ParseObject request = saveRequest("Delete " + UUID.randomUUID(), "Gara de Nord", 2, 120);
        // Logged in as another user, the options menu must lack the delete item.
        logIn(profile("Nicu", "Tudor"));
        assertNull(shadowOf(open(request, creator)).getOptionsMenu().findItem(R.id.delete_request));

        logIn(creator);
        JoinRequest screen = open(request, creator);
        assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.delete_request));
        shadowOf(screen).clickMenuItem(R.id.delete_request);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted deletion steps before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("RefreshList", false));
        assertEquals(app.getString(R.string.request_deleted), ShadowToast.getTextOfLatestToast());
        // The copy is found by its creator, and its departure, passenger count and time must match
        // the deleted request.
        waitUntil("the copy in Requests_Deleted", () -> !ParseQuery.getQuery("Requests_Deleted")
                .whereEqualTo("CreatedBy", creatorUser).find().isEmpty());
        ParseObject copy = ParseQuery.getQuery("Requests_Deleted").whereEqualTo("CreatedBy", creatorUser).getFirst();
        assertEquals(request.getJSONArray("Departure").toString(), copy.getJSONArray("Departure").toString());
        assertEquals(2, copy.getInt("Passengers_Needed"));
        assertEquals(request.getDate("Time_of_Departure"), copy.getDate("Time_of_Departure"));
        // A query by objectId is used instead of get, because get throws once the object is gone.
        waitUntil("the request deleted", () -> ParseQuery.getQuery("Requests")
                .whereEqualTo("objectId", request.getObjectId()).find().isEmpty());
        waitUntil("the creator's ride removed", () -> ParseQuery.getQuery("MyRides")
                .whereEqualTo("Request", request).find().isEmpty());
    }

    @Test
    public void expiredRequestShowsNotesAndTheOwnerCallsATaxi() throws Exception {
        JSONObject creator = profile("Oana", "Vlad");
        logIn(creator);
        ParseObject request = saveRequest("Expired " + UUID.randomUUID(), "Gara de Nord", 2, -30);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                joinRequestIntent(app, request, "Oana Vlad", creator.getString("id")).setClass(app, MainActivity.class)).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        JoinRequest screen = Robolectric.buildActivity(JoinRequest.class, started.intent).setup().get();
        waitUntil("the join requests listed", () -> ((ListView) screen.findViewById(R.id.list)).getAdapter() != null);

        // A departure thirty minutes in the past shows the finished text, hides the join button
        // and shows the owner's note.
        assertEquals(app.getString(R.string.request_finished), ((TextView) screen.findViewById(R.id.join_time)).getText().toString());
        assertEquals(View.GONE, joinButton(screen).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.request_expired_owner).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.request_expired_passenger).getVisibility());
        // The taxi image finishes the screen; its result, handed to main, must switch the
        // container to the call-taxi fragment.
        screen.findViewById(R.id.expired_request_call_taxi_image).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentCallTaxi);

        // Another user sees the passenger's note instead of the owner's.
        logIn(profile("Paul", "Zamfir"));
        JoinRequest passenger = open(request, creator);
        assertEquals(View.GONE, joinButton(passenger).getVisibility());
        assertEquals(View.VISIBLE, passenger.findViewById(R.id.request_expired_passenger).getVisibility());
        assertEquals(View.GONE, passenger.findViewById(R.id.request_expired_owner).getVisibility());
    }

    @Test
    public void creatorAcceptsOneRiderAndDeclinesAnother() throws Exception {
        JSONObject creator = profile("Elena", "Radu");
        ParseUser creatorUser = logInOnNewDevice(creator);
        ParseObject request = saveRequest("Answer " + UUID.randomUUID(), "Gara de Nord", 3, 120);
        ParseUser declined = logInOnNewDevice(profile("Gabi", "Matei"));
        savePendingJoin(declined, creatorUser, request);
        ParseUser accepted = logInOnNewDevice(profile("Florin", "Voicu"));
        String acceptedToken = registerForPush();
        savePendingJoin(accepted, creatorUser, request);

        logInOnNewDevice(creator);
        JoinRequest screen = open(request, creator);
        // The sender text is matched with its trailing space, as the row shows it.
        View row = joinRequestRow(screen, 2, "Florin Voicu ");
        // The trailing slash matches only calls on an existing JoinRequest, so the accept's update
        // fails while the list load before it is untouched.
        try (Network down = Network.refuse("/classes/JoinRequest/", 0)) {
            row.findViewById(R.id.accept_join_request).performClick();
            waitUntil("the accept's error toast", () -> app.getString(R.string.error_something_went_wrong)
                    .equals(ShadowToast.getTextOfLatestToast()));
        }
        // After the failure the accept button stays visible, so the creator can try again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.accept_join_request).getVisibility());
        row.findViewById(R.id.accept_join_request).performClick();
        TextView passengers = (TextView) screen.findViewById(R.id.join_passengers_needed);
        // 1 / 3 reads seats taken over passengers needed once the accepted rider is counted.
        waitUntil("the passenger shown", () -> passengers.getText().toString().equals("1 / 3"));
        assertEquals(accepted.getString("facebookID"),
                ((ItemPassenger) ((TwoWayView) screen.findViewById(R.id.lvItems)).getAdapter().getItem(0)).getFacebookID());
        assertEquals("Accepted", ((TextView) row.findViewById(R.id.join_response)).getText().toString());
        waitUntil("the request accepted", () -> "accepted".equals(joinRequestsOf(accepted, request).get(0).getString("Status")));
        waitUntil("the seat taken", () -> request.fetch().getInt("Seats_Taken") == 1);
        waitUntil("the passenger's ride", () -> !ParseQuery.getQuery("MyRides").whereEqualTo("Request", request)
                .whereEqualTo("Joined", accepted).whereEqualTo("CreatedBy", creatorUser).find().isEmpty());
        waitUntil("the passenger's push", () -> !pushesTo(acceptedToken).isEmpty());
        assertEquals(app.getString(R.string.push_accepted_join_request),
                pushesTo(acceptedToken).get(0).getJSONObject("data").getString("alert"));

        row = joinRequestRow(screen, 1, "Gabi Matei ");
        row.findViewById(R.id.decline_join_request).performClick();
        waitUntil("the request declined", () -> "declined".equals(joinRequestsOf(declined, request).get(0).getString("Status")));
        // row is reassigned above, so the lambda below needs this copy, which is effectively
        // final.
        View declinedRow = row;
        waitUntil("the row declined", () -> "Declined".equals(((TextView) declinedRow.findViewById(R.id.join_response)).getText().toString()));
    }

    @Test
    public void chatMessagesReachTheOtherRiderAndPushThem() throws Exception {
        JSONObject creator = profile("Raluca", "Ionescu");
        ParseUser creatorUser = logInOnNewDevice(creator);
        String creatorToken = registerForPush();
        ParseObject request = saveRequest("Chat " + UUID.randomUUID(), "Gara de Nord", 2, 120);
        ParseUser rider = logInOnNewDevice(profile("Sorin", "Toma"));
        // The MyRides object puts the rider on the creator's ride, which is what makes the creator
        // a chat recipient.
        saveRide(request, rider, creatorUser);

        FragmentChat riderChat = openChat(request, creator);
        // The empty message is sent first; the counts at the end expect one message and one push,
        // so it must store and push nothing.
        send(riderChat, "");
        String message = "See you at " + UUID.randomUUID();
        // Holding /classes/MyRides stalls the lookup of the other riders; the wait proves the
        // lookup runs while the screen goes on, and closing the block releases it.
        try (Network slow = Network.hold("/classes/MyRides")) {
            send(riderChat, message);
            waitUntil("the riders looked up while the screen goes on", () -> slow.holding);
        }
        waitUntil("the creator's push", () -> !pushesTo(creatorToken).isEmpty());
        // The alert is the sender's first name, a colon and the message.
        assertEquals("Sorin: " + message, pushesTo(creatorToken).get(0).getJSONObject("data").getString("alert"));

        logInOnNewDevice(creator);
        ListView messages = openChat(request, creator).getListView();
        waitUntil("the message shown", () -> messages.getAdapter().getCount() > 0);
        View row = messages.getAdapter().getView(0, null, messages);
        // Author and message are separate views and are joined here to compare with the same text
        // as the push.
        assertEquals("Sorin: " + message, ((TextView) row.findViewById(R.id.author)).getText().toString()
                + ((TextView) row.findViewById(R.id.message)).getText());
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(1, pushesTo(creatorToken).size());
    }

    /**
     * Writes the pending JoinRequest from rider to creator that a join on the screen would leave.
     */
    private static void savePendingJoin(ParseUser rider, ParseUser creator, ParseObject request) throws Exception {
        ParseObject join = new ParseObject("JoinRequest");
        join.put("SentFrom", rider);
        join.put("SentTo", creator);
        join.put("Status", "pending");
        join.put("Request", request);
        join.save();
    }

    /**
     * Writes the MyRides object that records the rider as joined to the creator's request.
     */
    private static void saveRide(ParseObject request, ParseUser rider, ParseUser creator) throws Exception {
        ParseObject ride = new ParseObject("MyRides");
        ride.put("Request", request);
        ride.put("Joined", rider);
        ride.put("CreatedBy", creator);
        ride.save();
    }

    /**
     * Switches devices before the login, so each user who logs in this way gets a separate
     * installation.
     */
    private ParseUser logInOnNewDevice(JSONObject profile) throws Exception {
        ParseTestHelper.switchToNewDevice();
        return logIn(profile);
    }

    /**
     * A random token keeps each registration apart from those of other tests and runs; the caller
     * keeps it to read pushes back with pushesTo.
     */
    private String registerForPush() {
        String token = "token-" + UUID.randomUUID();
        registerForPush(token);
        return token;
    }

    /**
     * The intent carries the creator's full name and id; waiting for the list adapter means the
     * screen has finished loading its join requests.
     */
    private JoinRequest open(ParseObject request, JSONObject creator) throws Exception {
        JoinRequest screen = Robolectric.buildActivity(JoinRequest.class, joinRequestIntent(app, request,
                creator.getString("first_name") + " " + creator.getString("last_name"), creator.getString("id"))).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        waitUntil("the join requests listed", () -> list.getAdapter() != null);
        return screen;
    }

    /**
     * The chat fragment sits in the request screen's chat container.
     */
    private FragmentChat openChat(ParseObject request, JSONObject creator) throws Exception {
        return (FragmentChat) open(request, creator).getSupportFragmentManager().findFragmentById(R.id.chat);
    }

    private static void send(FragmentChat chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.messageInput)).setText(text);
        chat.getView().findViewById(R.id.sendButton).performClick();
    }

    /**
     * setSelection scrolls the row into view; a ListView only has children for visible rows, so
     * the child index is position minus the first visible position, for example position 2 with
     * first visible 0 is child 2. The wait also checks the sender, so the row has been bound.
     */
    private static View joinRequestRow(JoinRequest screen, int position, String sender) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        list.setSelection(position);
        waitUntil("the join request of " + sender, () -> list.getLastVisiblePosition() >= position && sender.equals(
                ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.sentFrom)).getText().toString()));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * The same button shows join or give up, depending on the rider's state.
     */
    private static Button joinButton(JoinRequest screen) {
        return (Button) screen.findViewById(R.id.postRequestButton);
    }

    /**
     * Finds the rider's join requests for one request, in any status.
     */
    private static List<ParseObject> joinRequestsOf(ParseUser rider, ParseObject request) throws Exception {
        return ParseQuery.getQuery("JoinRequest").whereEqualTo("SentFrom", rider).whereEqualTo("Request", request).find();
    }
}
