/*
 * Static helpers for the app plus one object that fetches a single device location. The static
 * side calls the Places autocomplete service over HTTP, checks connectivity, reverse-geocodes
 * coordinates, parses "lat,lng" strings, builds a directions URL, hides the keyboard, and moves
 * the saved location and notification request id between SharedPreferences and Globals. The
 * instance side is driven by requestLocation, which builds a GoogleApiClient with this object as
 * its callbacks. onConnected then asks for fused location updates, and onLocationChanged takes the
 * first fix with a nonzero latitude, passes it on, saves it and disconnects. The fields activity,
 * context, locListener and mGoogleApiClient carry state from requestLocation into those callbacks.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The two *_KEY values name preference files, and the other three constants are keys inside
     * them.
     */
    public static final String SAVED_LOCATION_KEY = "Saved_Location";
    public static final String NOTIFICATION_STATE_KEY = "Saved_Notification";
    public static final String SAVED_NOTIFICATION_STATE = "notification_state";
    public static final String SAVED_LATTITUDE = "latitude";
    public static final String SAVED_LONGITUDE = "longitude";
    private static final String TAG = "Utilities";

    private LocationRequest mLocationRequest;

    LocationSource.OnLocationChangedListener locListener;
    /**
     * A LocationRequest priority constant, stored until onConnected applies it.
     */
    private int locationAccuracy;
    private GoogleApiClient mGoogleApiClient;

    FragmentActivity activity;
    Context context;


    /**
     * Joined as base + type + format to form each request URL.
     */
    static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    static final String TYPE_DETAILS = "/details";

    static final String OUT_JSON = "/json";

    static final String API_KEY = "YOUR_PLACES_API_KEY";


    /**
     * Makes a blocking HTTP call, so it must run off the main thread, where Android refuses
     * network access. It returns null on a URL or connection error. After a JSON error it returns
     * null if the top-level parse failed, or else the entries parsed before the failing one.
     */
    public static ArrayList<Place> autocomplete(String input) {
        ArrayList<Place> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?key=" + API_KEY);
            // Restricts predictions to the country code given in the components parameter.
            sb.append("&components=country:ro");
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));

            Log.d("RESULTS", " Contacting google places servers for autocomplete !\n" + sb.toString());

            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads the response in chunks of up to 1024 chars until end of stream, decoding with
            // the platform default charset.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            // Runs on the early returns too, so the connection is always released.
            if (conn != null) {
                conn.disconnect();
            }
        }

        Log.d("RESULTS", " Passed this point");


        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the terms array from the results
            resultList = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {

                String description = "";
                JSONArray locationTerms = predsJsonArray.getJSONObject(i).getJSONArray("terms");

                // With terms [A, B, C, D, E] (length 5), the loop adds "A, B, " and then term
                // index 2, giving "A, B, C", so the last two terms are dropped. With 3 terms or
                // fewer, the full description is used instead.
                if (locationTerms.length() > 3){
                    for (int j = 0; j < locationTerms.length() - 3; j++)
                        description += locationTerms.getJSONObject(j).getString("value") + ", ";
                    description +=  locationTerms.getJSONObject(locationTerms.length()-3).getString("value");
                }
                else description = predsJsonArray.getJSONObject(i).getString("description");


                // Each Place pairs the shortened text with the prediction's place_id.
                resultList.add(new Place(description,
                        predsJsonArray.getJSONObject(i).getString("place_id")));

                Log.d("RESULTS", "Json returned " +  predsJsonArray.getJSONObject(i));
                Log.d("RESULTS", "Received strings " + predsJsonArray.getJSONObject(i).getString("description")
                );

            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }

        Log.d("RESULTS", " Passed this point 2");

        return resultList;
    }

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network.
     */
    public static boolean isOnline(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Same check as the Activity overload, for callers that only hold a Context.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    /**
     * Returns "address line, locality" from the first geocoder match, or null when there is no
     * match or on an IOException.
     */
    public static String getAddress(Context context ,LatLng coordonates){

        String address = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Asks the geocoder for at most one match.
            List<Address> found = geocoder.getFromLocation(coordonates.latitude, coordonates.longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address obj = found.get(0);
                address = obj.getAddressLine(0);
                // If the match has no locality, string concatenation yields text ending in ",
                // null".
                address = address + ", " + obj.getLocality();
                Log.d("IGA", "Address found " + address);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;

    }


    /**
     * Connecting is asynchronous; the request itself is made in onConnected. locListener receives
     * only the first accepted fix. A request still waiting for its fix is ended first.
     */
    public void requestLocation(FragmentActivity activity, int locationRequestPriority, LocationSource.OnLocationChangedListener locListener){
        // Set before the client is built, so onLocationChanged sees the new listener.
        this.locListener = locListener;
        requestLocation(activity, locationRequestPriority);
    }

    /**
     * Leaves locListener unchanged. A listener from an earlier call that has not been cleared by
     * onLocationChanged is still notified. A request still waiting for its fix is ended first.
     */
    public void requestLocation(FragmentActivity activity, int locationRequestPriority){
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }


        // The application context is used for the toasts in the callbacks, and the activity is
        // used for the preferences write in onLocationChanged.
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.locationAccuracy = locationRequestPriority;

        // Create an instance of GoogleAPIClient.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Returns at once; onConnected or onConnectionFailed follows later.
        mGoogleApiClient.connect();
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(this.locationAccuracy);
        // A 100 ms interval gets a fix quickly; only one accepted fix is used, because
        // onLocationChanged disconnects.
        mLocationRequest.setInterval(100);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(this.context, "GoogleApiClient connection has been suspend", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this.context, "GoogleApiClient connection has failed" , Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Fixes with a latitude of exactly 0 are ignored and updates keep coming. An accepted fix
        // goes to the listener first, then to preferences and Globals, and only then is the client
        // disconnected.
        if (location.getLatitude() != 0) {
            if (locListener != null)
                locListener.onLocationChanged(location);

            saveLocationToPrefferences(location);
            setGlobalLocation(location);
            mGoogleApiClient.disconnect();
            locListener = null;
        }
    }



    /**
     * Splits only at the first comma, so "44.4,26.1" gives LatLng(44.4, 26.1). The string must
     * contain a comma, and a non-numeric part makes this return null.
     */
    public static LatLng decodeParseCoordonates(String dataString) {

        String[] coords = dataString.split(",",2);
        LatLng coordonates = null;

        try {
            coordonates = new LatLng(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return coordonates;
    }


    public static String makeURL (double sourcelat, double sourcelog, double destlat, double destlog ){

        // For example, makeURL(1.5, 2.0, 3.0, 4.0) gives origin=1.5,2.0&destination=3.0,4.0. The
        // alternatives=true parameter asks for more than one driving route.
        return "http://maps.googleapis.com/maps/api/directions/json?origin="
                + Double.toString(sourcelat) + "," + Double.toString(sourcelog)
                + "&destination=" + Double.toString(destlat) + "," + Double.toString(destlog)
                + "&mode=driving&alternatives=true";
    }

    /**
     * Needs activity, which only requestLocation sets. Coordinates are stored as float, so they
     * keep about seven significant digits.
     */
    public void saveLocationToPrefferences(Location location){

        // Save the latest user location to shared prefferences
        SharedPreferences adPrefs = activity.getSharedPreferences(Utilities.SAVED_LOCATION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = adPrefs.edit();
        mEditor.putFloat(SAVED_LATTITUDE, (float) location.getLatitude());
        mEditor.putFloat(SAVED_LONGITUDE, (float) location.getLongitude());
        // commit writes synchronously; its success flag is not checked.
        mEditor.commit();

    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus returns null when no view has focus; the resulting exception is
            // caught and the keyboard is left as it is.
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }



    public static void setGlobalLocation(Location location){
        // Overwrites the location that other code reads from Globals.
        Globals.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }



    public static void setLocationFromSharedPreferences(FragmentActivity activity){
        SharedPreferences adPrefs = activity.getSharedPreferences(Utilities.SAVED_LOCATION_KEY, Context.MODE_PRIVATE);
        // Missing keys default to 0, so before any fix has been saved this gives LatLng(0, 0).
        Globals.lastLocation = new LatLng(adPrefs.getFloat(Utilities.SAVED_LATTITUDE, 0), adPrefs.getFloat(SAVED_LONGITUDE, 0));
    }

    public static void setNotificationToggleFromSharedPreferences(Activity activity){
        SharedPreferences adPrefs = activity.getSharedPreferences(Utilities.NOTIFICATION_STATE_KEY, Context.MODE_PRIVATE);
        // Defaults to null when nothing was saved, whereas the Context version defaults to an
        // empty string.
        Globals.notificationRequestId = adPrefs.getString(Utilities.SAVED_NOTIFICATION_STATE, null);
        Log.d("Notification", "Received notification state " + Globals.notificationRequestId);
    }

    public static void setNotificationRequestIDFromSharedPreferences(Context context){
        SharedPreferences adPrefs = context.getSharedPreferences(Utilities.NOTIFICATION_STATE_KEY, Context.MODE_PRIVATE);
        Globals.notificationRequestId = adPrefs.getString(Utilities.SAVED_NOTIFICATION_STATE, "");
        Log.d("Notification", "Received notification state " + Globals.notificationRequestId);
    }


    public static void saveNotificationRequestID(Activity activity, String requestID){
        SharedPreferences adPrefs = activity.getSharedPreferences(Utilities.NOTIFICATION_STATE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = adPrefs.edit();
        // Written to the same preference file and key that both setters above read.
        mEditor.putString(SAVED_NOTIFICATION_STATE, requestID);
        mEditor.commit();
        Log.d("Notification", "Saved notification state " + requestID);
    }


    // Returns true if the user is logged in using facebook
    public static boolean isFacebookLoggedIn (){

        ParseUser currentUser = ParseUser.getCurrentUser();

        // Returns false when no user is logged in.
        if (currentUser != null && ParseFacebookUtils.isLinked(currentUser))
            return true;
        else
            return false;
    }


    public static void refreshActivity(Activity activity) {
        // Finishing and then starting the same Intent recreates the screen with its original
        // extras.
        activity.finish();
        activity.startActivity(activity.getIntent());
    }

    // returns true if the passed date is before current time
    public static boolean isTimeInThePast (Date date){

        Calendar calExpires = Calendar.getInstance();
        calExpires.setTime(date);

        // Get current time
        Calendar calendar = Calendar.getInstance();

        // A date equal to the current time counts as past, because the test is <= 0.
        if ((calExpires.getTimeInMillis() - calendar.getTimeInMillis()) <= 0)
            return true;
        else return false;
    }

    // returns true if the passed date is before current time
    public static boolean isTimeInThePast (Calendar calExpires){


        // Get current time
        Calendar calendar = Calendar.getInstance();

        // Same test as the Date overload, applied directly to the given Calendar.
        if ((calExpires.getTimeInMillis() - calendar.getTimeInMillis()) <= 0)
            return true;
        else return false;
    }


    // returns the number of miliseconds from current time until the passed date
    public static long milisecondsFromCurrentTime (Date date) {

        Calendar calObject = Calendar.getInstance();
        calObject.setTime(date);

        Calendar calculationsCalendar = Calendar.getInstance();
        // Negative once the date has passed; a date one minute ago gives about -60000.
        return (calObject.getTimeInMillis() - calculationsCalendar.getTimeInMillis());
    }


    // returns the number of miliseconds from current time until the passed date
    public static long milisecondsFromCurrentTime (Calendar calObject) {

        Calendar calculationsCalendar = Calendar.getInstance();
        // Same difference as the Date overload, without copying the value into a new Calendar.
        return (calObject.getTimeInMillis() - calculationsCalendar.getTimeInMillis());
    }


}
