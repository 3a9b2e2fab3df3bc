/*
 * Checks profiles reached from a request's details screen. A passenger and a creator log in, the
 * creator saves a request and a MyRides row joining the passenger, and the creator rates the
 * passenger with a Like. After logout, JoinRequest opens the creator's profile from the creator
 * picture (ObjectClass Requests) and the passenger's profile from the first passenger card
 * (ObjectClass User). The counts, feedback text, footer visibility and picture request are then
 * compared for each.
 */
package co.telvedor.cotaxi;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;

import static co.telvedor.cotaxi.ProfileTest.assertPictureRequested;
import static co.telvedor.cotaxi.ProfileTest.sendRatings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UserProfileTest extends AppTestBase {

    @Test
    public void profilesOfARequestCreatorAndOfAPassenger() throws Exception {
        JSONObject passengerProfile = profile("Petra", "Lungu");
        ParseUser passenger = logIn(passengerProfile);
        JSONObject creatorProfile = profile("Cora", "Tudor");
        ParseUser creator = logIn(creatorProfile);
        // The creator's objectId in the departure keeps this request distinct from those of
        // earlier runs.
        ParseObject request = saveRequest("Piata Unirii " + creator.getObjectId(), "Gara de Nord", 3, 90);
        ParseObject ride = new ParseObject("MyRides");
        ride.put("Request", request);
        ride.put("Joined", passenger);
        ride.put("CreatedBy", creator);
        ride.save();
        String text = "Nice company " + passenger.getObjectId();
        sendRatings(creator, passenger, text, "Like");
        // Both profiles are viewed with no user logged in.
        ParseUser.logOut();
        Picasso.with(app).setLoggingEnabled(true);

        JoinRequest details = Robolectric.buildActivity(JoinRequest.class,
                joinRequestIntent(app, request, "Cora Tudor", creatorProfile.getString("id"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.join_facebook_image).performClick();
        Intent fromRequest = shadowOf(details).getNextStartedActivity();
        assertEquals("Requests", fromRequest.getStringExtra("ObjectClass"));
        UserProfile creatorShown = show(fromRequest, "Cora Tudor");
        // The creator has no ratings, so the likes and feedbacks counts read "0".
        assertEquals("0", text(creatorShown, R.id.nr_likes));
        assertEquals("0", text(creatorShown, R.id.nr_feedbacks));
        assertEquals(View.VISIBLE, footer(creatorShown).getVisibility());

        TwoWayView passengers = (TwoWayView) details.findViewById(R.id.lvItems);
        // getView builds the first passenger's card outside any layout; clicking its picture
        // starts the profile for that passenger.
        passengers.getAdapter().getView(0, null, passengers).findViewById(R.id.passenger_picture).performClick();
        Intent fromUser = shadowOf(details).getNextStartedActivity();
        assertEquals("User", fromUser.getStringExtra("ObjectClass"));
        UserProfile passengerShown = show(fromUser, "Petra Lungu");
        assertEquals("1", text(passengerShown, R.id.nr_likes));
        assertEquals("0", text(passengerShown, R.id.nr_dislikes));
        assertEquals("1", text(passengerShown, R.id.nr_feedbacks));
        ListView list = (ListView) passengerShown.findViewById(R.id.list);
        // The single feedback sits at adapter position 1, not 0.
        assertEquals(text, ((ItemFeedback) list.getAdapter().getItem(1)).getFeedbackText());
        // The footer is visible with no feedbacks (creator) and gone with one (passenger).
        assertEquals(View.GONE, footer(passengerShown).getVisibility());
        assertPictureRequested(passengerProfile.getString("id"));
    }

    /**
     * Builds UserProfile from the intent and waits until the feedback list has an adapter and the
     * expected name is shown, since both arrive after setup.
     */
    private UserProfile show(Intent intent, String name) {
        UserProfile profile = Robolectric.buildActivity(UserProfile.class, intent).setup().get();
        ListView list = (ListView) profile.findViewById(R.id.list);
        waitUntil("the feedbacks listed", () -> list.getAdapter() != null);
        waitUntil("the name shown", () -> text(profile, R.id.profile_name).equals(name));
        return profile;
    }

    /**
     * Builds a fresh view for the adapter's last position, which is the footer.
     */
    private static View footer(UserProfile profile) {
        ListView list = (ListView) profile.findViewById(R.id.list);
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }
}
