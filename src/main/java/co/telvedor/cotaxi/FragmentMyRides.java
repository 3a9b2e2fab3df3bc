/*
 * Lists the rides the current user joined, or shows a retry screen when offline. While online,
 * onCreateView starts a RequestList task with a modal dialog, and swipe-to-refresh starts another
 * without it. The task's background step chains blocking Parse queries: MyRides rows for the user,
 * then each row's Requests object, then that request's creator. It turns each result into an
 * ItemRequest with a departure countdown text. It writes the shared fields itemRequests and
 * myRides, and onPostExecute binds itemRequests to an AdapterRequestList. The back key is caught
 * in onResume and sends the user to index 0.
 */
package co.telvedor.cotaxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.shamanland.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/*
 * Fragment managing all interactions and presentation of my rides.
 */

public class FragmentMyRides extends Fragment {

    private String TAG = "Fragment My Rides";

    View view;
    ProgressDialog mProgressDialog;

    ListView listview;

    /**
     * These hold the latest results of the three nested queries in doInBackground and are
     * overwritten on every pass; after the task, only itemRequests is read.
     */
    List<ParseObject> myRides;
    List<ParseObject> requests;
    List<ParseObject> users;

    /**
     * Rebuilt from empty at the start of each RequestList run, filled on the background thread,
     * and handed to the adapter in onPostExecute.
     */
    private ArrayList<ItemRequest> itemRequests;
    ItemRequest itemRequest;
    AdapterRequestList adapter;

    private SwipeRefreshLayout swipeContainer;


    public FragmentMyRides() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (!Utilities.isOnline(getActivity())) {

            // A tap anywhere on the offline view swaps in a new instance, which runs this
            // connectivity check again. Each retry adds a back-stack entry.
            view = inflater.inflate(R.layout.no_network, container, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new FragmentMyRides())
                            .addToBackStack(null).commit();
                }
            });
        } else {

            view = inflater.inflate(R.layout.fragment_my_rides, container, false);

            // Get all my rides
            new RequestList(true).execute();
            // Pull-to-refresh reruns the query with showProgress false, so onPostExecute stops
            // this spinner instead of dismissing a dialog.
            swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new RequestList(false).execute();
                }
            });
            swipeContainer.setColorSchemeResources(R.color.cotaxi_yellow);

            // add a floating action button to add a ride (Request)
            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
            // The floating button hands index 2 to MainActivity.selectItem, the same index
            // FragmentHome uses for its first button.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).selectItem(2);
                }
            });

            // Use an empty view when the list view is empty.
            // Will be visible only when the view is empty.
            listview = (ListView) view.findViewById(R.id.list);
            // The empty view is hidden until the first load ends, so the empty message does not
            // show while the query runs. onPostExecute makes it visible, and setting the adapter
            // then leaves it shown only if the list has no items.
            View emptyText = view.findViewById(android.R.id.empty);
            listview.setEmptyView(emptyText);
            emptyText.setVisibility(View.GONE);
        }

        // Needed so that onCreateOptionsMenu below is called and menu_my_rides is added to the
        // action bar.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view must be focusable and hold focus, or its key listener never receives the
        // back key. This is redone on every resume.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the release is acted on. Returning true consumes it, so the activity's
                // default back handling does not run and index 0 is selected instead.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }

    // Inflate the menu items for use in the action bar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_rides, menu);
    }

    // handle the menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Only the feedback item is handled here; any other id falls through to the
            // superclass.
            case R.id.feedback:
                startActivity(new Intent(getActivity(), ActivityGiveFeedbackList.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Get the requests of all rides the current user joined.
     * Save all available requests in an ArrayList.
     * When onPostExecute is called, query finished and UI refreshed.
    */

    private class RequestList extends AsyncTask<Void, Void, Void> {

        /**
         * True for the first load, which shows a modal dialog; false for swipe refresh, which
         * relies on the swipe spinner.
         */
        boolean showProgress;

        public RequestList(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showProgress) {
                // Show ProgressDialog
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setTitle(getResources().getString(R.string.loading_requests_dialog));
                mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
                mProgressDialog.setIndeterminate(false);
                // The dialog cannot be dismissed by an outside touch, so it stays until
                // onPostExecute dismisses it.
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Saving all information in itemRequests
            itemRequests = new ArrayList<>();
            // Get only rides joined by me
            ParseQuery<ParseObject> query = new ParseQuery<>("MyRides");
            // Matches MyRides rows whose Joined pointer is the current user, newest first by
            // createdAt.
            query.whereEqualTo("Joined", ParseUser.getCurrentUser());
            query.orderByDescending("createdAt");

            // The blocking find calls are allowed because this runs off the UI thread. A
            // ParseException at any level ends the whole loop, and the items gathered so far are
            // still shown.
            try {
                myRides = query.find();

                for (ParseObject item_myRides: myRides) {

                    // The pointer only supplies an id, so the Requests object is fetched by
                    // objectId. For n joined rides this makes up to 1 + 2n blocking queries.
                    ParseObject request = item_myRides.getParseObject("Request");

                    ParseQuery<ParseObject> query_request = new ParseQuery<>("Requests");
                    query_request.whereEqualTo("objectId", request.getObjectId());
                    requests = query_request.find();

                    for (ParseObject item_request : requests) {

                        // A JSONException is caught per request, so one malformed request is
                        // skipped without losing the rest of the list.
                        try {

                            itemRequest = new ItemRequest();

                            itemRequest.setRequest_parse_id(item_request.getObjectId());

                            // The creator is fetched as its own user query to read first_name,
                            // last_name and facebookID.
                            ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("_User");
                            userQuery.whereEqualTo("objectId", item_request.getParseUser("CreatedBy").getObjectId());      // objectId of the user created the request
                            users = userQuery.find();

                            // With no user found, a toast is posted to the UI thread and the item
                            // is still added, without a name or facebookID.
                            if(users.size() >0) {
                                itemRequest.setName(users.get(0).getString("first_name") + " " + users.get(0).getString("last_name"));
                                itemRequest.setFacebookID(users.get(0).getString("facebookID"));
                            } else {
                                // something went wrong, no user retrieved
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getActivity().getBaseContext(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // Departure, Arrival and Description are stored as JSON arrays, and
                            // only element 0 of each is used.
                            itemRequest.setDeparture(item_request.getJSONArray("Departure").get(0).toString());
                            itemRequest.setArrival(item_request.getJSONArray("Arrival").get(0).toString());
                            itemRequest.setPassengersNeeded(item_request.getNumber("Passengers_Needed").intValue());
                            itemRequest.setSeatsTaken(item_request.getNumber("Seats_Taken").intValue());
                            itemRequest.setDescription(item_request.getJSONArray("Description").get(0).toString());

                            // Departure time of the request
                            Date date = (Date) item_request.get("Time_of_Departure");
                            // calendar holds the departure instant in the default time zone and is
                            // used for the date display and the raw fields below.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);

                            // calculationsCalendar starts at the current time, so remainingTime is
                            // the milliseconds left until departure.
                            Calendar calculationsCalendar = Calendar.getInstance();

                            // Remaining time till departure
                            long remainingTime = calendar.getTimeInMillis() - calculationsCalendar.getTimeInMillis();

                            // Get time till midnight
                            calculationsCalendar.add(Calendar.DATE, 1);
                            // Moving to the next day at 00:00:00.000 gives the local midnight that
                            // ends today. For example, at 22:30 timeToMidnight is about 5,400,000
                            // ms (1.5 h).
                            calculationsCalendar.set(Calendar.HOUR_OF_DAY, 00);
                            calculationsCalendar.set(Calendar.MINUTE, 00);
                            calculationsCalendar.set(Calendar.SECOND, 00);
                            calculationsCalendar.set(Calendar.MILLISECOND, 0);
                            long timeToMidnight = calculationsCalendar.getTimeInMillis() - System.currentTimeMillis();
                            // The difference is read below as a time of day counted from the
                            // epoch, which gives the hours left only in UTC
                            calculationsCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                            // A negative remainingTime means departure has passed, and the item
                            // shows request_finished instead of a countdown.
                            if (remainingTime >= 0) {

                                String time = "";
                                // Display in minutes
                                if (remainingTime < DateUtils.HOUR_IN_MILLIS) {
                                    // The remaining duration is read as a UTC time of day, so
                                    // MINUTE and SECOND give the minutes and seconds left. For
                                    // example, 1,530,000 ms gives 25 minutes 30 seconds.
                                    calculationsCalendar.setTimeInMillis(remainingTime);
                                    time += getResources().getString(R.string.departing_in) + "\n";
                                    time += calculationsCalendar.get(Calendar.MINUTE) + " " + getResources().getString(R.string.minutes) + " " +
                                            calculationsCalendar.get(Calendar.SECOND) + " " + getResources().getString(R.string.seconds);
                                } else if (remainingTime < timeToMidnight) {
                                    // Display in hours
                                    calculationsCalendar.setTimeInMillis(remainingTime);
                                    // This branch covers one hour or more, ending before midnight.
                                    // That is always under 24 hours, so HOUR_OF_DAY does not wrap.
                                    // For example, 9,000,000 ms gives 2 hours 30 minutes, and
                                    // seconds are dropped.
                                    time = time + getResources().getString(R.string.departing_in) + "\n";
                                    // A reading of 0 hours omits the hour part.
                                    if (calculationsCalendar.get(Calendar.HOUR_OF_DAY) > 0) {
                                        time = time + calculationsCalendar.get(Calendar.HOUR_OF_DAY) + " " + getResources().
                                                getString(R.string.hours) + " ";
                                    }
                                    time = time + calculationsCalendar.get(Calendar.MINUTE) + " " + getResources().getString(R.string.minutes);
                                } else {
                                    // display date
                                    time = time + calendar.get(Calendar.DAY_OF_MONTH) + " " +
                                            new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()) + " " +
                                            calendar.get(Calendar.YEAR) + "\n";

                                    // Display hour:minutes in 00:00 format
                                    if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
                                        // Departures after today show the day, the abbreviated
                                        // month and the year, then the time with zero-padded hour
                                        // and minute; 9:05 gives "09 : 05".
                                        time = time + "0" + calendar.get(Calendar.HOUR_OF_DAY);
                                    } else {
                                        time = time + calendar.get(Calendar.HOUR_OF_DAY);
                                    }

                                    if (calendar.get(Calendar.MINUTE) < 10) {
                                        time = time + " : 0" + calendar.get(Calendar.MINUTE);
                                    } else {
                                        time = time + " : " + calendar.get(Calendar.MINUTE);
                                    }
                                }
                                itemRequest.setTime(time);
                            } else {
                                itemRequest.setTime(getResources().getString(R.string.request_finished));
                                Log.e(TAG, "Request is in the past");
                            }

                            itemRequest.setDay(calendar.get(Calendar.DATE));
                            itemRequest.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                            itemRequest.setMinute(calendar.get(Calendar.MINUTE));
                            // Calendar months are 0-based, so 1 is added to store 1 to 12.
                            itemRequest.setMonth(calendar.get(Calendar.MONTH) + 1);
                            itemRequest.setMonthString(new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()));
                            itemRequest.setYear(calendar.get(Calendar.YEAR));

                            // Both coordinates come from element 0 of their JSON arrays, decoded
                            // by Utilities.decodeParseCoordonates.
                            itemRequest.setArrivalCoordonates(Utilities.decodeParseCoordonates(item_request.getJSONArray("Arrival_Coordonates").get(0).toString()));
                            itemRequest.setDepartureCoordonates(Utilities.decodeParseCoordonates(item_request.getJSONArray("Departure_Coordonates").get(0).toString()));
                            // An item is added only after every step above succeeds, so a
                            // JSONException thrown partway leaves it out.
                            itemRequests.add(itemRequest);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {

                // If the fragment's view or its empty view is gone when the task ends, the
                // NullPointerException is caught and logged, and the list is not bound.
                listview = (ListView) getView().findViewById(R.id.list);
                listview.getEmptyView().setVisibility(View.VISIBLE);

                // Pass results to ListViewAdapter Class
                adapter = new AdapterRequestList(getActivity(), itemRequests);

                // Binds the Adapter to the ListView
                listview.setAdapter(adapter);
            } catch (NullPointerException NPE) {
                Log.e(TAG, "No requests retrived");
            }
            // The flag chosen at construction decides whether a dialog is dismissed or the swipe
            // spinner is stopped.
            if (showProgress) {
                mProgressDialog.dismiss(); // Close the ProgressDialog
            } else {
                swipeContainer.setRefreshing(false);
            }
        }
    }
}
