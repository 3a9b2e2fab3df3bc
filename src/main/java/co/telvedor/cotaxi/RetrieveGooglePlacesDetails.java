package co.telvedor.cotaxi;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Gets a place's name and coordinates from the Places details service, given its place id. On any
 * error the place keeps its 0,0 coordinates, which the caller reads as "not found".
 */
public class RetrieveGooglePlacesDetails extends AsyncTask<String, Void, Place> {

    private static final String TAG = "PlacesDetails";

    @Override
    protected Place doInBackground(String... placeIds) {
        Place place = new Place(null, placeIds[0]);
        try {
            String json = ShowRoadRequest.download(Utilities.PLACES_API_BASE + Utilities.TYPE_DETAILS + Utilities.OUT_JSON
                    + "?key=" + Utilities.API_KEY + "&placeid=" + URLEncoder.encode(placeIds[0], "utf8"));
            JSONObject result = new JSONObject(json).getJSONObject("result");
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            place.name = result.optString("name");
            place.coordonates = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Places API", e);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot process JSON results", e);
        }
        return place;
    }
}
