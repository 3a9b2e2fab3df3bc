/*
 * Seeds two cities and two taxi companies around a random point and puts the device there. It then
 * opens the taxi list from MainActivity's drawer and checks that only the company inside the
 * nearer city's radius is listed, with its prices. It also checks that the call button and the
 * manual link start dial and browser intents. A second test cuts the network first and expects an
 * empty list with its empty view shown. The helpers save each Parse row synchronously, so the rows
 * exist before the screen queries them.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CallTaxiTest extends AppTestBase {

    @Test
    public void callTaxiListsTheCompaniesWithinTheNearestCitysRadiusAndDialsThem() throws Exception {
        String tag = UUID.randomUUID().toString();
        Random random = new Random();
        // These ranges keep lat + 0.5 and lat - 0.3 well inside ±90 and keep lng clear of ±180.
        // Together with the UUID tag in the names, they make rows left by other runs unlikely to
        // be counted.
        double lat = random.nextDouble() * 100 - 50;
        double lng = random.nextDouble() * 340 - 170;
        // One degree of latitude is about 111 km.
        saveCity(lat, lng, 10);
        // The second city lies 0.5 degrees (about 55 km) north with radius 100. Far, 0.8 degrees
        // (about 89 km) from it, fits that radius, so a list holding only Near shows that the
        // first city's radius of 10 was applied.
        saveCity(lat + 0.5, lng, 100);
        saveCompany("Near " + tag, lat + 0.02, lng, "0211234567");
        saveCompany("Far " + tag, lat - 0.3, lng, "0217654321");

        setDeviceLocation(lat, lng);
        Robolectric.buildActivity(ActivityOnBoarding.class).setup();
        // MainActivity reads Globals.lastLocation, so the test waits until the onboarding activity
        // has stored this exact fix.
        waitUntil("the device's location", () -> Globals.lastLocation != null && Globals.lastLocation.latitude == lat);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 5, 5);
        shadowOf(main.getMainLooper()).idle();
        final ListView list = (ListView) main.findViewById(R.id.list);
        // The companies come from an asynchronous query, so the adapter appears only some time
        // after the screen opens.
        waitUntil("the taxi companies", () -> list.getAdapter() != null);

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Near " + tag, text(row, R.id.name));
        assertEquals("2.5 lei/km", text(row, R.id.price_day));
        assertEquals("3.5 lei/km", text(row, R.id.price_night));
        row.findViewById(R.id.call_taxi_button).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0211234567", dial.getDataString());

        main.findViewById(R.id.find_taxi_link).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(main.getString(R.string.manual_taxi_link), browser.getDataString());
    }

    @Test
    public void offlineCallTaxiShowsTheEmptyView() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The network goes away only after setup, so the call-taxi screen opened next is the part
        // that sees the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.selectItem(5);
        shadowOf(main.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(list.getEmptyView().isShown());
    }

    private static void saveCity(double lat, double lng, double radius) throws Exception {
        ParseObject city = new ParseObject("CityDetails");
        city.put("Coordonates", new ParseGeoPoint(lat, lng));
        city.put("Radius", radius);
        city.save();
    }

    private static void saveCompany(String name, double lat, double lng, String phone) throws Exception {
        ParseObject company = new ParseObject("CallTaxi");
        company.put("Firm_Name", name);
        company.put("City", "Test City");
        company.put("Price_Day", "2.5 lei/km");
        company.put("Price_Night", "3.5 lei/km");
        company.put("Phone_Number", phone);
        company.put("Coordonates", new ParseGeoPoint(lat, lng));
        company.save();
    }
}
