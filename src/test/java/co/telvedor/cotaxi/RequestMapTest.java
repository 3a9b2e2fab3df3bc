/*
 * Checks the request map from start to end. A logged-in user saves a request with a random
 * departure point and opens the request list, then switches to the map through the toolbar and
 * taps that request's pin. It checks the details panel, the two-pin route and the intent that
 * opens JoinRequest, and that a tap on empty map brings back every pin and removes the route.
 */
package co.telvedor.cotaxi;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class RequestMapTest extends AppTestBase {

    /**
     * Returns the first marker whose position equals the given one, or null. The position must be
     * the same values used to place the pin.
     */
    private static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().equals(position)) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void aTappedPinShowsItsRouteAndTimeAndOpensTheRequest() throws Exception {
        logIn(profile("Sorin", "Dobre"));
        // The nanoTime suffix makes this run's departure text unique, so the wait below finds this
        // request and not an older one.
        String departure = "Strada Hartii " + System.nanoTime();
        ParseObject request = saveRequest(departure, "Parcul Herastrau", 2, 40);
        Random random = new Random();
        // Each coordinate gets a random offset of 0 to 0.099999 degrees (nextInt(100000) / 1e6),
        // so other saved requests are unlikely to share the pin's position; for example, 37 gives
        // a latitude of 44.300037.
        LatLng from = new LatLng(44.3 + random.nextInt(100000) / 1e6, 26.0 + random.nextInt(100000) / 1e6);
        // Coordinates are stored as a one-element list holding a "lat,lng" string.
        request.put("Departure_Coordonates", Arrays.asList(from.latitude + "," + from.longitude));
        request.put("Arrival_Coordonates", Arrays.asList("44.4735,26.0815"));
        request.save();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(3);
        // Waits until the request is listed with its name filled in and the ListView has an
        // adapter, so the map built next has data for it.
        waitUntil("the request listed", () -> {
            for (ItemRequest item : Globals.itemRequests) {
                if (departure.equals(item.getDeparture()) && item.getName() != null) {
                    return ((ListView) main.findViewById(R.id.list)).getAdapter() != null;
                }
            }
            return false;
        });
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.map_menu, 0);
        // Runs the pending main-looper work, so the map fragment is in the container before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentRequestMap fragment = (FragmentRequestMap) main.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap map = ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // The map must hold one marker per listed request; the next lines rely on markers being in
        // the same order as Globals.itemRequests.
        assertEquals(Globals.itemRequests.size(), map.getMarkers().size());
        Marker pin = markerAt(map, from);
        ItemRequest item = Globals.itemRequests.get(map.getMarkers().indexOf(pin));
        assertEquals(departure, item.getDeparture());

        map.clickMarker(pin);
        View details = main.findViewById(R.id.details_layout);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(item.getTime(), ((TextView) main.findViewById(R.id.time_of_departure)).getText().toString());
        // After the tap, only the tapped request's departure and arrival pins stay on the map.
        assertEquals(2, map.getMarkers().size());
        assertNotNull(markerAt(map, from));
        assertNotNull(markerAt(map, new LatLng(44.4735, 26.0815)));
        // The route appears later than the tap, so the test waits for the single polyline.
        waitUntil("the route", () -> map.getPolylines().size() == 1);

        main.findViewById(R.id.showDetails).performClick();
        Intent join = shadowOf(main).getNextStartedActivity();
        assertEquals(JoinRequest.class.getName(), join.getComponent().getClassName());
        assertEquals(request.getObjectId(), join.getStringExtra("RequestObjectId"));
        assertEquals("Sorin Dobre", join.getStringExtra("name"));
        assertEquals(2, join.getIntExtra("passengers_needed", 0));

        // A tap at a point far from the pins must hide the panel, put back every request's marker
        // and remove the route.
        map.clickMap(new LatLng(44.0, 26.0));
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(Globals.itemRequests.size(), map.getMarkers().size());
        assertEquals(0, map.getPolylines().size());
    }
}
