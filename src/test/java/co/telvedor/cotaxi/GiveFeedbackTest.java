/*
 * Runs the feedback flow end to end against the Parse backend. A MyRides object links the
 * logged-in user's past request to another rider, and the list screen must show that rider;
 * clicking the row opens the feedback screen for that MyRides object. The test checks the feedback
 * screen's two validation toasts, confirms a dislike with text, and passes the screen's result
 * back to the list, which must reload empty. The backend must then hold a Dislike and a Feedback
 * object for the rider and set Got_Feedback on the MyRides object.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GiveFeedbackTest extends AppTestBase {

    @Test
    public void ratingARiderSavesTheFeedbackAndDropsThemFromTheList() throws Exception {
        // The rider logs in first so that Ana is the current user from here on; the request, the
        // MyRides object and every object sentTo counts come from her.
        ParseUser rider = logIn(profile("Radu", "Pop"));
        ParseUser me = logIn(profile("Ana", "Vlad"));
        // The departure is sixty minutes in the past, and the random suffix keeps this request
        // apart from those that other runs left on the same backend.
        ParseObject request = saveRequest("Feedback " + UUID.randomUUID(), "Gara de Nord", 2, -60);
        // Links the rider to Ana's request; the list screen reads this object and later passes its
        // objectId on to the feedback screen.
        ParseObject joined = new ParseObject("MyRides");
        joined.put("Request", request);
        joined.put("Joined", rider);
        joined.put("CreatedBy", me);
        joined.save();

        ActivityGiveFeedbackList list = Robolectric.buildActivity(ActivityGiveFeedbackList.class).setup().get();
        // A null previous adapter means loaded waits for the first adapter to be set.
        ListView riders = loaded(list, null);
        assertEquals(1, riders.getAdapter().getCount());
        View row = riders.getAdapter().getView(0, null, riders);
        assertEquals("Radu Pop", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        // The row starts the feedback screen for a result, so the list can react to what it
        // returns.
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(joined.getObjectId(), open.getStringExtra("myRidesObjectId"));

        ActivityGiveFeedback feedback = Robolectric.buildActivity(ActivityGiveFeedback.class, open).setup().get();
        View send = feedback.findViewById(R.id.sendButton);
        EditText text = (EditText) feedback.findViewById(R.id.messageInput);
        // Text with neither like nor dislike chosen must be refused with the selection toast.
        text.setText("Quiet ride");
        send.performClick();
        assertEquals(feedback.getString(R.string.error_no_like_or_dislike_selected), ShadowToast.getTextOfLatestToast());
        // Like and then dislike: the later asserts expect one Dislike and no Like, so the second
        // choice replaces the first.
        feedback.findViewById(R.id.btn_like).performClick();
        feedback.findViewById(R.id.btn_dislike).performClick();
        // A rating with empty text must be refused with the trip-details toast.
        text.setText("");
        send.performClick();
        assertEquals(feedback.getString(R.string.error_no_trip_details), ShadowToast.getTextOfLatestToast());
        text.setText("Late by ten minutes");
        send.performClick();
        // The filled form asks for confirmation, and the send happens only after the positive
        // button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the feedback screen closed", feedback::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        assertTrue(shadowOf(feedback).getResultIntent().getBooleanExtra("Refresh", false));
        // Robolectric does not deliver the result by itself, so it is handed to the list here to
        // trigger its refresh.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(feedback).getResultIntent());
        // Passing the old adapter makes loaded wait for the reload; the rated rider must no longer
        // be listed.
        assertEquals(0, loaded(list, riders.getAdapter()).getAdapter().getCount());
        // Polled because the saves finish in the background after the screen has closed.
        waitUntil("the feedback saved", () -> ParseQuery.getQuery("MyRides").get(joined.getObjectId())
                .getBoolean("Got_Feedback") && sentTo(rider, "Dislike") == 1 && sentTo(rider, "Feedback") == 1);
        assertEquals(0, sentTo(rider, "Like"));
        assertEquals("Late by ten minutes", ParseQuery.getQuery("Feedback").whereEqualTo("SentTo", rider)
                .getFirst().getString("feedback_text"));
    }

    /**
     * Counts objects of the given class sent to the user by the current user, here Ana, for the
     * Like, Dislike and Feedback classes alike.
     */
    private static int sentTo(ParseUser user, String className) throws Exception {
        return ParseQuery.getQuery(className).whereEqualTo("SentTo", user)
                .whereEqualTo("SentFrom", ParseUser.getCurrentUser()).count();
    }

    /**
     * Waits until the list has an adapter that is not the given one; with null it waits for any
     * adapter, and with the old one it waits until a reload replaces it.
     */
    private static ListView loaded(final ActivityGiveFeedbackList list, final Object previous) {
        final ListView riders = (ListView) list.findViewById(R.id.list);
        waitUntil("the riders to rate", () -> riders.getAdapter() != null && riders.getAdapter() != previous);
        return riders;
    }
}
