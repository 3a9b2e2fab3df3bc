package co.telvedor.cotaxi;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.GoogleWebServices;

/**
 * The device's geocoding service (Robolectric's Geocoder waits for a service that never answers a
 * name): a position resolves to the nearest of the stand-in's Bucharest places, and to none over a
 * degree from them all (at sea, say); names are left to the Places details service, as on a device
 * whose geocoder finds none.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /** A name the device's geocoder doesn't know: the app then asks the Places details service. */
    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        GoogleWebServices.Place nearest = GoogleWebServices.PLACES.get(0);
        for (GoogleWebServices.Place place : GoogleWebServices.PLACES) {
            if (Math.hypot(place.lat - latitude, place.lng - longitude)
                    < Math.hypot(nearest.lat - latitude, nearest.lng - longitude)) {
                nearest = place;
            }
        }
        List<Address> found = new ArrayList<>();
        if (Math.hypot(nearest.lat - latitude, nearest.lng - longitude) < 1) {
            found.add(address(nearest));
        }
        return found;
    }

    private static Address address(GoogleWebServices.Place place) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, place.name);
        address.setLocality("Bucuresti");
        address.setLatitude(place.lat);
        address.setLongitude(place.lng);
        return address;
    }
}
