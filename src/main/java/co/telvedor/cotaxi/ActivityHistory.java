/*
 * Loads records from the Parse "Requests" class and shows them in a list. onCreate starts the
 * inner HistoryList task only when Utilities.isOnline reports a connection. The task first shows a
 * progress dialog. On a worker thread it rebuilds the shared Globals.itemRequests list, one
 * ItemRequest per returned record, with the creator's name and Facebook id. It then binds that
 * list to the ListView through AdapterRequestList and dismisses the dialog. Because the list lives
 * in Globals, other code reading it sees whatever this load last produced.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ActivityHistory extends Activity {

    // Declare Variables
    ProgressDialog mProgressDialog;
    ListView listview;
    AdapterRequestList adapter;
    private String TAG = "ActivityHistory";
    /**
     * Raw records from the last query; each one becomes one ItemRequest in Globals.itemRequests.
     */
    List<ParseObject> ob;
    /**
     * Reassigned to a new ItemRequest for each record before it is filled and added, so the list's
     * entries are distinct objects.
     */
    ItemRequest itemRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.fragment_requests_list);

        getActionBar().setDisplayHomeAsUpEnabled(true);


        // When offline, no task runs: no dialog appears and the list never gets an adapter.
        if (Utilities.isOnline(ActivityHistory.this))
            new HistoryList().execute();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running leaves no dialog behind this screen; its end then finds it closed.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    private class HistoryList extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Create a progressdialog
            mProgressDialog = new ProgressDialog(ActivityHistory.this);
            // Set progressdialog title
            mProgressDialog.setTitle(ActivityHistory.this.getResources().getString(R.string.loading_requests_dialog));
            // Set progressdialog message
            mProgressDialog.setMessage(ActivityHistory.this.getResources().getString(R.string.currently_loading));

            // Set progressdialog indeterminate to false
            mProgressDialog.setIndeterminate(false);

            // Tapping outside the dialog does not close it; the code dismisses it in onPostExecute
            // or onDestroy.
            mProgressDialog.setCanceledOnTouchOutside(false);


            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Create an empty ItemRequest array
            Globals.itemRequests = new ArrayList<ItemRequest>();

            try {
                // Locate the class table named "Requests" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
                        "Requests");

                // find() blocks until the server answers, which is allowed here because
                // doInBackground runs off the main thread.
                ob = query.find();
                for (ParseObject request : ob) {

                    itemRequest = new ItemRequest();
                    ParseUser creator = request.getParseUser("CreatedBy");
                    Log.d(TAG, creator.getObjectId());
                    // The current user's own requests are recognised by their objectId.
                    if (ParseUser.getCurrentUser() != null && creator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        Log.d(TAG, "EQUAL " + creator.getObjectId());
                    }

                    itemRequest.setRequest_parse_id(request.getObjectId());
                    try {
                        // Loads the creator's fields only if the pointer holds none yet; this is a
                        // further blocking network call for each record.
                        creator.fetchIfNeeded();
                        itemRequest.setName(creator.getString("first_name") + " " + creator.getString("last_name"));
                        itemRequest.setFacebookID(creator.getString("facebookID"));
                    } catch (ParseException e) {
                        // A creator the user may not read leaves the row without name and picture
                    }
                    // optString(0) takes the first element of the stored JSON array, or an empty
                    // string when the array has no elements.
                    itemRequest.setDeparture(request.getJSONArray("Departure").optString(0));
                    itemRequest.setArrival(request.getJSONArray("Arrival").optString(0));
                    // getInt gives 0 when the field is absent or not a number, so a record without
                    // these counts shows zero.
                    itemRequest.setPassengersNeeded(request.getInt("Passengers_Needed"));
                    itemRequest.setSeatsTaken(request.getInt("Seats_Taken"));
                    itemRequest.setDescription(request.getJSONArray("Description").optString(0));
                    Globals.itemRequests.add(itemRequest);

                }//end for loop


            } catch (ParseException e) {
                // Only find() throws here, before any record is processed, so the list stays empty
                // and onPostExecute still binds it.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Locate the listview in fragment_requests_list.xml
            try {
                // Runs on the main thread after doInBackground has returned, so touching views is
                // allowed here.
                listview = (ListView) findViewById(R.id.list);
                // Pass the results into AdapterRequestList
                adapter = new AdapterRequestList(ActivityHistory.this, Globals.itemRequests);
                // Binds the Adapter to the ListView
                listview.setAdapter(adapter);


            } catch (NullPointerException e) {
                // Only logged; the progress dialog below is dismissed either way.
                Log.e("Request List", "No requests retrived");


            }


            // Close the progressdialog
            mProgressDialog.dismiss();
        }

    }
}
