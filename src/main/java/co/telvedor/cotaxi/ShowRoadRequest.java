package co.telvedor.cotaxi;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a Directions URL built by Utilities.makeURL and draws the first route's overview
 * polyline on the map.
 */
public class ShowRoadRequest extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ShowRoadRequest";

    private String url;
    private GoogleMap map;

    public ShowRoadRequest(String url, GoogleMap map) {
        this.url = url;
        this.map = map;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return download(url);
        } catch (IOException e) {
            Log.e(TAG, "Error connecting to Directions API", e);
            return null;
        }
    }

    /**
     * Reads a web service's whole answer; the details lookup uses it too.
     */
    static String download(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        StringBuilder json = new StringBuilder();
        try {
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                json.append(buff, 0, read);
            }
        } finally {
            conn.disconnect();
        }
        return json.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            return;
        }
        try {
            String points = new JSONObject(result).getJSONArray("routes").getJSONObject(0)
                    .getJSONObject("overview_polyline").getString("points");
            map.addPolyline(new PolylineOptions().addAll(decodePolyline(points))
                    .width(8).color(Color.rgb(0, 150, 136)).geodesic(true));
        } catch (JSONException e) {
            Log.e(TAG, "No route in the Directions answer", e);
        }
    }

    /**
     * Decodes an encoded polyline: each coordinate is a zig-zag encoded difference from the last
     * one, in 1e-5 degrees, written in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] deltas = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                deltas[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += deltas[0];
            lng += deltas[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
