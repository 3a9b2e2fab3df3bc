/*
 * Checks the request list, drawer row 3 of MainActivity. It covers which requests appear, how a
 * row renders creator, seats and time, how a returned JoinRequest result or a pull-to-refresh
 * reloads the list, and that leaving mid-load or failing a creator lookup crashes nothing.
 * openRequestList sets the field main, which list, position and row read, so those helpers only
 * work after a list has been opened. Rows are found by departure text rather than by index, and
 * each test makes its departures unique with System.nanoTime.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestListTest extends AppTestBase {

    /**
     * Set by openRequestList; null before that.
     */
    MainActivity main;

    /**
     * Idling the looper attaches the fragment, but its load may still be running when this
     * returns.
     */
    private MainActivity openRequestList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.list);
    }

    /** Where the request leaving from departure is listed, once its creator's name has come. */
    private int position(String departure) {
        // A one-element array lets the lambda hand the index back. The list and its adapter may be
        // null until the fragment's views and data exist, so both are checked on every pass.
        int[] position = {-1};
        waitUntil("the row of " + departure, () -> {
            ListView list = list();
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                ItemRequest item = (ItemRequest) list.getAdapter().getItem(i);
                if (departure.equals(item.getDeparture()) && item.getName() != null) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    /**
     * Builds a new view for the row from the adapter, so its texts can be read even when the row
     * is not laid out on screen.
     */
    private View row(String departure) {
        int position = position(departure);
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * expected is a regular expression that must match the whole text.
     */
    private static void assertMatches(String expected, String actual) {
        assertTrue(actual + " should match " + expected, actual.matches(expected));
    }

    @Test
    public void listShowsUpcomingRequestsOpensOneAndReloads() throws Exception {
        ParseUser creator = logIn(profile("Mara", "Ionescu"));
        String departure = "Strada Listei " + System.nanoTime();
        ParseObject request = saveRequest(departure, "Gara de Nord", 3, 20);
        // The Gone request differs only by the -1 in its last argument, and it must never reach
        // Globals.itemRequests.
        saveRequest("Gone " + departure, "Gara de Nord", 3, -1);
        // The creator sends herself one Like and two Dislike rows, which come back as the item's
        // nr_likes 1 and nr_dislikes 2.
        for (String kind : new String[] {"Like", "Dislike", "Dislike"}) {
            ParseObject feedback = new ParseObject(kind);
            feedback.put("SentFrom", creator);
            feedback.put("SentTo", creator);
            feedback.save();
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Opening offline shows the no-network view. Restoring the saved NetworkInfo and clicking
        // that view retries the load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openRequestList();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.findViewById(R.id.no_network_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View row = row(departure);
        assertEquals("Mara Ionescu", text(row, R.id.user_name));
        assertEquals("Gara de Nord", text(row, R.id.arrival));
        assertEquals("0 / 3", text(row, R.id.passengersNeeded));
        assertTrue(text(row, R.id.time).startsWith(main.getString(R.string.departing_in) + "\n"));
        for (ItemRequest listed : Globals.itemRequests) {
            assertFalse(listed.getDeparture().equals("Gone " + departure));
        }
        ItemRequest item = (ItemRequest) list().getAdapter().getItem(position(departure));
        assertEquals("1", ReflectionHelpers.getField(item, "nr_likes"));
        assertEquals("2", ReflectionHelpers.getField(item, "nr_dislikes"));

        row.performClick();
        ShadowActivity.IntentForResult join = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(JoinRequest.class.getName(), join.intent.getComponent().getClassName());
        // The request code is 1, and receiveResult below delivers the result for this same intent.
        assertEquals(1, join.requestCode);
        assertEquals(request.getObjectId(), join.intent.getStringExtra("RequestObjectId"));
        assertEquals("Mara Ionescu", join.intent.getStringExtra("name"));
        assertEquals(creator.getString("facebookID"), join.intent.getStringExtra("facebookID"));

        // Seats_Taken is changed on the server before each reload, so seeing 1 / 3 and then 2 / 3
        // proves fresh data was fetched.
        request.put("Seats_Taken", 1);
        request.save();
        // A RESULT_OK that carries RefreshList true must reload the list.
        shadowOf(main).receiveResult(join.intent, Activity.RESULT_OK, new Intent().putExtra("RefreshList", true));
        waitUntil("the reloaded list", () -> "1 / 3".equals(text(row(departure), R.id.passengersNeeded)));

        request.put("Seats_Taken", 2);
        request.save();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
        // The listener is read from the private mListener field and called the way a pull would
        // call it. The spinner must be off once the reload ends.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil("the refreshed list", () -> "2 / 3".equals(text(row(departure), R.id.passengersNeeded)));
        assertFalse(swipe.isRefreshing());

        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentCreateRequest);

        // Back on the list, the toolbar hides the request-list action, and the my-rides item opens
        // FragmentMyRides.
        main.selectItem(3);
        position(departure);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_request_list).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.my_rides_menu, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMyRides);
        waitUntil("my rides loaded", () -> list().getAdapter() != null);
    }

    @Test
    public void leavingTheListWhileItLoadsAndAFailedCreatorLookupCrashNothing() throws Exception {
        // An ACL owned only by the creator denies public reads, so the other user's lookup of his
        // profile fails.
        ParseUser hidden = logIn(profile("Radu", "Ascuns"));
        ParseObject request = saveRequest("Hidden " + System.nanoTime(), "Gara de Nord", 3, 1);
        hidden.setACL(new ParseACL(hidden));
        hidden.save();
        logIn(profile("Ioana", "Dima"));
        openRequestList();
        FragmentRequestList list = (FragmentRequestList) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Leaves for home before the load finishes. The wait on mProgressDialog, a one-second
        // sleep and a looper idle give late callbacks time to reach the detached fragment; the
        // request is deleted afterwards.
        main.selectItem(0);
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil("the load to end", () -> !list.mProgressDialog.isShowing());
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        request.delete();
    }

    /**
     * Saves the request, then overwrites Time_of_Departure with an exact instant and saves again.
     */
    private static ParseObject saveRequestAt(String departure, long time) throws Exception {
        ParseObject request = saveRequest(departure, "Gara de Nord", 3, 0);
        request.put("Time_of_Departure", new Date(time));
        request.save();
        return request;
    }

    @Test
    public void timeTextCountsDownThenGivesHoursThenTheDate() throws Exception {
        logIn(profile("Ilinca", "Voicu"));
        TimeZone deviceZone = TimeZone.getDefault();
        // A zone where it is now 22:57, so that the hours form and the date form are both a
        // little over an hour away (the list shows only the first 100 upcoming requests).
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes to add to UTC so that local time reads 22:57, folded into the range -720 to 719.
        // For example, at 10:00 UTC: 1377 - 600 + 720 = 1497, mod 1440 gives 57, and 57 - 720 =
        // -663, which is GMT-11:03.
        int offset = Math.floorMod(22 * 60 + 57 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
        // Builds a custom zone id such as GMT-11:03. The finally block restores the device zone
        // for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            // The next local midnight, about 63 minutes ahead.
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DATE, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            String tag = " " + System.nanoTime();
            saveRequest("Soon" + tag, "Gara de Nord", 3, 20);
            // Thirty seconds before midnight renders as 1 hours with 0 to 2 minutes, which leaves
            // room for time passing. Thirty seconds after midnight falls on the next day and
            // renders as the date with 00 : 00.
            saveRequestAt("Before midnight" + tag, midnight.getTimeInMillis() - 30000);
            saveRequestAt("After midnight" + tag, midnight.getTimeInMillis() + 30000);

            openRequestList();
            String departingIn = main.getString(R.string.departing_in) + "\n";
            // The countdown form shows minutes and seconds, and 18 or 19 minutes allows for the
            // time between saving and rendering.
            assertMatches(departingIn + "1[89] minutes \\d+ seconds", text(row("Soon" + tag), R.id.time));
            assertMatches(departingIn + "1 hours [0-2] minutes", text(row("Before midnight" + tag), R.id.time));
            // The expected date is formatted in the zone set above.
            assertEquals(new SimpleDateFormat("d MMM yyyy").format(midnight.getTime()) + "\n00 : 00",
                    text(row("After midnight" + tag), R.id.time));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }
}
