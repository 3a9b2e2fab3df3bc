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
 * name): names and positions resolve against the stand-in's Bucharest places, the nearest one for
 * a position.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (GoogleWebServices.Place place : GoogleWebServices.PLACES) {
            if (found.size() < maxResults && place.description.startsWith(name)) {
                found.add(address(place));
            }
        }
        return found;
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
        found.add(address(nearest));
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
