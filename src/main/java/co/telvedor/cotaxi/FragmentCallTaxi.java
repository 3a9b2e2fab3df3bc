/*
 * Lists taxi companies near the user's last known location. When online, onCreateView starts
 * RadiusQuerry, which finds the nearest CityDetails record on a worker thread, takes its radius in
 * kilometres, and collects the CallTaxi records within that distance into companyDetailsArrayList.
 * onPostExecute then binds them to the list through AdapterCallTaxi. Offline, the list is bound at
 * once to the empty collection and shows its empty view. Pressing back while the fragment has
 * focus asks MainActivity to select item 0.
 */
package co.telvedor.cotaxi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class FragmentCallTaxi extends Fragment {

    private final String TAG = "CallTaxi";
    /**
     * Filled from the background thread and handed to the adapter only in onPostExecute, after the
     * task has finished writing it.
     */
    ArrayList<ItemCompanyDetails>  companyDetailsArrayList = new ArrayList<ItemCompanyDetails>();
    List<ParseObject> ob;
    ParseQuery<ParseObject> query_taxi_companies,query_radius;
    ListView listview;
    AdapterCallTaxi adapter;
    ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_taxi, container, false);
        listview = (ListView) view.findViewById(R.id.list);
        View empty = view.findViewById(android.R.id.empty);
        listview.setEmptyView(empty);
        // Hidden while loading so the empty message does not appear before the query result is
        // known.
        empty.setVisibility(View.GONE);
        if (Utilities.isOnline(getActivity())) {
            new RadiusQuerry().execute();
        }
        else {
            listview.getEmptyView().setVisibility(View.VISIBLE);
            adapter = new AdapterCallTaxi(getActivity(), companyDetailsArrayList);
            listview.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view must take focus, or the key listener below never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one back press calls selectItem once rather
                // than on both down and up.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }

    // Looks up the nearest city's radius, then the taxi companies within it
    private class RadiusQuerry extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog stays up for the
         * whole query until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog message
            mProgressDialog.setMessage(getResources().getString(R.string.loading_call_taxi));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Stays 0 when no city is found or its Radius cannot be read, which skips the
                // company query entirely.
                double radius = 0;
                query_radius = ParseQuery.getQuery("CityDetails");
                // whereNear orders results by distance from the point, so with the limit of 1 the
                // loop below sees only the closest city.
                query_radius.whereNear("Coordonates", new ParseGeoPoint(Globals.lastLocation.latitude, Globals.lastLocation.longitude));
                query_radius.setLimit(1);
                ob = query_radius.find();
                for (ParseObject object : ob) {
                    try {
                        radius = object.getDouble("Radius");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Radius is " + radius);
                if (radius != 0) {
                    query_taxi_companies = ParseQuery.getQuery("CallTaxi");
                    // For example, a Radius of 15 returns every CallTaxi record whose Coordonates
                    // lie within 15 km of the last location.
                    query_taxi_companies.whereWithinKilometers("Coordonates", new ParseGeoPoint(Globals.lastLocation.latitude, Globals.lastLocation.longitude), radius);
                    ob = query_taxi_companies.find();
                    for (ParseObject object : ob) {
                        // Each record is wrapped on its own, so one malformed company is skipped
                        // without losing the rest.
                        try {
                            Log.d(TAG, "Received taxi company " + object.get("Firm_Name"));
                            ItemCompanyDetails taxi_company = new ItemCompanyDetails(object.getString("Firm_Name"), object.getString("City"), object.getString("Price_Day"), object.getString("Price_Night"), object.getString("Phone_Number"));
                            companyDetailsArrayList.add(taxi_company);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (ParseException e) {
                // A failed query is only logged; the task still completes and onPostExecute shows
                // whatever was collected, possibly nothing.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread; the empty view made visible here appears only when the new
         * adapter has no items, since the ListView hides it otherwise.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Show the empty view in case there are no results
            listview.getEmptyView().setVisibility(View.VISIBLE);
            // Pass the results into the adapter
            adapter = new AdapterCallTaxi(getActivity(), companyDetailsArrayList);
            // Binds the Adapter to the ListView
            listview.setAdapter(adapter);
            // Close the progressdialog
            mProgressDialog.dismiss();
        }
    }

}
