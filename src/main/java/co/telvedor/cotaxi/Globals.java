package co.telvedor.cotaxi;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Static state shared across screens; it lasts as long as the process does.
 */
public class Globals {

    /*
     * Holds a list of all the requests downloaded from Parse
     * The list is populated in the RequestList AsyncTask in FragmentRequestList.java
     */
    public static List<ItemRequest> itemRequests = new ArrayList<>();

    /*
     * Holds a ParseUser object
     */
    public static ParseUser user;

    /**
     * positionMap reads latitude without a null check, so this must be set before the map is
     * shown. A latitude of 0 means no location.
     */
    public static LatLng lastLocation;

    /*
     * Holds the start and destination places
     */
    public static Place startPlace = new Place();
    public static Place destinationPlace = new Place();

    /*
     * Holds the objectId of a request coming from a notification
     */
    public static String notificationRequestId;
}
