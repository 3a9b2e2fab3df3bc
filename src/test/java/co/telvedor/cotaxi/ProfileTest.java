/*
 * Checks the profile fragment, opened as drawer row 1 of MainActivity. For a logged-in rider it
 * lists the feedbacks received and shows like, dislike and feedback counts and a profile picture.
 * Leaving while it loads closes its progress dialog, and the load ends without error. Logged out,
 * it asks for a login; offline, it shows a view that retries when clicked. The package-visible
 * helpers sendRatings and assertPictureRequested set up the rating rows and check the picture
 * request.
 */
package co.telvedor.cotaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void ownProfileShowsNameCountsAndFeedbacks() throws Exception {
        // The rater is logged in first only so that he exists as a sender. Logging in as Elena
        // afterwards makes her profile the one shown.
        ParseUser rater = logIn(profile("Sorin", "Voda"));
        JSONObject mine = profile("Elena", "Dinu");
        ParseUser me = logIn(mine);
        String text = "Punctual and friendly " + me.getObjectId();
        // Two Like rows, one Dislike row and one Feedback row, so the screen must show 2, 1 and 1.
        sendRatings(rater, me, text, "Like", "Like", "Dislike");
        // Picasso logs its requests only with logging on, and assertPictureRequested reads those
        // logs.
        Picasso.with(app).setLoggingEnabled(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.list);
        // The list holds two items although only one feedback was sent, and the sent text is read
        // from item 1.
        waitUntil("the feedbacks listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        waitUntil("the name shown", () -> text(main, R.id.profile_name).equals("Elena Dinu"));
        assertEquals("2", text(main, R.id.nr_likes));
        assertEquals("1", text(main, R.id.nr_dislikes));
        assertEquals("1", text(main, R.id.nr_feedbacks));
        assertEquals(text, ((ItemFeedback) list.getAdapter().getItem(1)).getFeedbackText());
        assertPictureRequested(mine.getString("id"));
    }

    @Test
    public void leavingTheProfileWhileItLoadsClosesItsDialogAndTheLoadEndsQuietly() throws Exception {
        logIn(profile("Irina", "Matei"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(1);
        // Running the pending transactions without idling the looper leaves the profile load
        // unfinished, so its ProgressDialog is still up.
        main.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) main.findViewById(R.id.list);
        TextView name = (TextView) main.findViewById(R.id.profile_name);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());

        main.selectItem(0);
        main.getSupportFragmentManager().executePendingTransactions();
        // Switching to home must dismiss the dialog at once. The load is then left to finish into
        // the views of the fragment that was left, and home must still be in the container.
        assertFalse("the loading dialog stays over the next screen", loading.isShowing());
        waitUntil("the left profile's load to end", () -> list.getAdapter() != null
                && name.getText().toString().equals("Irina Matei"));
        assertEquals(FragmentHome.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    @Test
    public void loggedOutAsksForTheLoginAndOfflineOffersARetry() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.ask_to_login_text_create_request), shadowOf(ask).getMessage().toString());
        // The negative button declines the login and leaves the home fragment in place.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentHome.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the offline state is simulated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.selectItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the no-network view retries while still offline. The profile stays with a
        // single back-stack entry and the offline view remains.
        main.findViewById(R.id.no_network_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentProfile.class, main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNotNull(main.findViewById(R.id.no_network_layout));
    }

    /** Likes and dislikes from one rider to another and a feedback text, as ActivityGiveFeedback saves them. */
    static void sendRatings(ParseUser from, ParseUser to, String feedbackText, String... ratings) throws Exception {
        // Each rating string doubles as the Parse class name, so one row is saved per argument in
        // a class such as Like or Dislike. Every save blocks, so all rows exist when the method
        // returns.
        for (String rating : ratings) {
            ParseObject row = new ParseObject(rating);
            row.put("SentFrom", from);
            row.put("SentTo", to);
            row.save();
        }
        ParseObject feedback = new ParseObject("Feedback");
        feedback.put("SentFrom", from);
        feedback.put("SentTo", to);
        feedback.put("feedback_text", feedbackText);
        feedback.save();
    }

    /** Picasso, with logging on, logs each request it creates for a view. */
    static void assertPictureRequested(String facebookId) {
        String url = "https://graph.facebook.com/" + facebookId + "/picture?type=large";
        boolean requested = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Picasso")) {
            requested |= item.msg.contains(url);
        }
        assertTrue("Picasso asked for " + url, requested);
    }
}
