/*
 * Covers the rides screens built on Parse requests. My Rides is opened from the drawer of
 * MainActivity; its rows, its row click, the feedback menu item and the create button are checked.
 * History is checked against the stored request and its creator. When offline, My Rides shows a
 * retry view whose click reloads the list once the network is back. loadedList waits until the
 * main container holds My Rides with a loaded list, and content returns whatever fragment the
 * container holds.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyRidesTest extends AppTestBase {

    @Test
    public void myRidesListsJoinedRidesNewestFirstWithCreateAndFeedbackLinks() throws Exception {
        String tag = UUID.randomUUID().toString();
        logIn(profile("Mara", "Stan"));
        // The older request departs two days ahead and the newer one three days and five minutes
        // ahead; the newer one must be listed first.
        saveRequest("Older " + tag, "Gara de Nord", 3, 2 * 24 * 60);
        ParseObject newer = saveRequest("Newer " + tag, "Piata Unirii", 2, 3 * 24 * 60 + 5);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_listview);
        // Drawer position 4 opens My Rides, the same item that selectItem(4) picks in the offline
        // test.
        drawer.performItemClick(null, 4, 4);
        ListView list = loadedList(main);

        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mara Stan", text(row, R.id.user_name));
        assertEquals("Newer " + tag, text(row, R.id.departure));
        assertEquals("Piata Unirii", text(row, R.id.arrival));
        // 0 / 2 reads seats taken over passengers needed for a request no one has joined.
        assertEquals("0 / 2", text(row, R.id.passengersNeeded));
        // The expected time uses the list's date format, with the date and time on two lines.
        assertEquals(new SimpleDateFormat("d MMM yyyy\nHH : mm", Locale.getDefault())
                .format(newer.getDate("Time_of_Departure")), text(row, R.id.time));
        assertEquals("Older " + tag, text(list.getAdapter().getView(1, null, list), R.id.departure));

        // A row click opens the request screen for a result, with the request's objectId as an
        // extra.
        row.performClick();
        Intent join = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(JoinRequest.class.getName(), join.getComponent().getClassName());
        assertEquals(newer.getObjectId(), join.getStringExtra("RequestObjectId"));

        // The feedback item must be visible in the toolbar menu, and selecting it must open the
        // feedback list.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.feedback).isVisible());
        menu.performIdentifierAction(R.id.feedback, 0);
        assertEquals(ActivityGiveFeedbackList.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The floating button switches the container to the create-request fragment once the
        // looper runs.
        main.findViewById(R.id.fab).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(content(main) instanceof FragmentCreateRequest);
    }

    @Test
    public void historyListsTheStoredRequestsWithTheirCreators() throws Exception {
        logIn(profile("Sara", "Enache"));
        saveRequest("History " + UUID.randomUUID(), "Gara de Nord", 2, -60);

        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        ListView list = (ListView) history.findViewById(R.id.list);
        waitUntil("the history listed", () -> list.getAdapter() != null);
        assertTrue("no request listed", list.getAdapter().getCount() > 0);
        // The first listed item is matched to its stored request, with CreatedBy included so the
        // creator's names come in the same fetch.
        ItemRequest first = (ItemRequest) list.getAdapter().getItem(0);
        ParseObject stored = ParseQuery.getQuery("Requests").include("CreatedBy").get(first.getRequest_parse_id());
        ParseUser creator = stored.getParseUser("CreatedBy");
        View row = list.getAdapter().getView(0, null, list);
        // A request with no creator is shown with an empty user name.
        assertEquals(creator == null ? "" : creator.getString("first_name") + " " + creator.getString("last_name"),
                text(row, R.id.user_name));
        assertEquals(stored.getJSONArray("Departure").getString(0), text(row, R.id.departure));
        assertEquals(stored.getJSONArray("Arrival").getString(0), text(row, R.id.arrival));
        // Seats taken over passengers needed, as the list renders them.
        assertEquals(stored.getInt("Seats_Taken") + " / " + stored.getInt("Passengers_Needed"), text(row, R.id.passengersNeeded));
    }

    @Test
    public void offlineMyRidesShowsTheRetryViewWhichReloadsOnceOnline() throws Exception {
        logIn(profile("Dan", "Ilie"));
        saveRequest("Offline " + UUID.randomUUID(), "Gara de Nord", 1, 24 * 60);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is removed after main is set up, so only loading My Rides meets the offline
        // state.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        main.selectItem(4);
        shadowOf(main.getMainLooper()).idle();
        View retry = main.findViewById(R.id.no_network_layout);
        assertTrue(retry.isShown());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, the retry click must load the user's single request.
        retry.performClick();
        assertEquals(1, loadedList(main).getAdapter().getCount());
    }

    private static ListView loadedList(final MainActivity main) {
        // Polls until the container holds My Rides with a view and an adapter, since the fragment
        // switch and the load both finish later.
        waitUntil("my rides loaded", () -> {
            Fragment fragment = content(main);
            return fragment instanceof FragmentMyRides && fragment.getView() != null
                    && ((ListView) fragment.getView().findViewById(R.id.list)).getAdapter() != null;
        });
        return (ListView) content(main).getView().findViewById(R.id.list);
    }

    /**
     * Returns whatever fragment the main container holds, which may not be My Rides.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
