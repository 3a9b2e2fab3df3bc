package co.telvedor.cotaxi;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place suggested by the Places service: its name, its place id and its coordinates. The
 * coordinates start at 0,0, which the code reads as "not set".
 */
public class Place {

    public String name;
    public String placeId;
    public LatLng coordonates = new LatLng(0, 0);

    public Place() {
    }

    public Place(String name, String placeId) {
        this.name = name;
        this.placeId = placeId;
    }

    /**
     * The suggestion list shows a place by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
