package co.telvedor.cotaxi;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.shamanland.fab.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists upcoming requests. Each load rebuilds Globals.itemRequests, which FragmentRequestMap later
 * reads by index.
 */
public class FragmentRequestList extends Fragment {

    private String TAG = "Fragment Request List";

    View view;
    List<ParseObject> objects;
    AdapterRequestList adapter;
    ListView listview;
    ItemRequest itemRequest;

    ProgressDialog mProgressDialog;

    private SwipeRefreshLayout swipeContainer;

    private int nr_likes = 0;
    private int nr_dislikes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When offline, the whole view is the no_network layout. Tapping it swaps in a fresh
        // instance of this fragment, which checks connectivity again. swipeContainer and listview
        // stay null on this path.
        if (!Utilities.isOnline(getActivity())) {
            view = inflater.inflate(R.layout.no_network, container, false);

            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.container, new FragmentRequestList(),
                                    getResources().getString(R.string.fragment_request_list))
                            .addToBackStack(null)
                            .commit();
                }
            });

        } else {

            view = inflater.inflate(R.layout.fragment_requests_list, container,
                    false);

            // The first load shows a blocking progress dialog. Later loads come from refreshList
            // with false, so only the swipe indicator spins.
            new RequestList(true).execute();

            swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshList();
                }
            });
            swipeContainer.setColorSchemeResources(R.color.cotaxi_yellow, R.color.cotaxi_yellow,
                    R.color.cotaxi_yellow, R.color.cotaxi_yellow);

            FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the analytics dimension differs between the branches. The button always
                    // opens drawer item 2.
                    if (Globals.itemRequests.isEmpty()) {
                        Map<String, String> dimensions = new HashMap<String, String>();
                        dimensions.put("called_from", "Request list with no requests available (empty)");
                        ParseAnalytics.trackEvent("button_show_create_request", dimensions);
                    } else {
                        Map<String, String> dimensions = new HashMap<String, String>();
                        dimensions.put("called_from", "Home screen");
                        ParseAnalytics.trackEvent("button_show_create_request", dimensions);
                    }
                    ((MainActivity) getActivity()).selectItem(2);
                }
            });

            listview = (ListView) view.findViewById(R.id.list);
            // The empty view starts hidden so "no requests" does not flash while loading.
            // onPostExecute makes it visible once the list is bound.
            View emptyText = view.findViewById(android.R.id.empty);
            listview.setEmptyView(emptyText);
            emptyText.setVisibility(View.GONE);


        }

        setHasOptionsMenu(true);
        return view;
    }

    public void refreshList() {
        Log.d(TAG, "Refreshing request list");
        new RequestList(false).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The activity's menu must already contain action_request_list, or findItem returns null.
        // It is hidden because this screen is already the list.
        menu.findItem(R.id.action_request_list).setVisible(false);
        inflater.inflate(R.menu.menu_request_list, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        boolean itemSelected = false;
        // Only the map entry sets itemSelected. The my_rides entry switches to drawer item 4 and
        // then still passes the item on to super.
        if (id == R.id.map_menu) {
            itemSelected = true;
            ParseAnalytics.trackEvent("button_request_list_map");
            changeFragment(new FragmentRequestMap());
        } else if (id == R.id.my_rides_menu) {
            ParseAnalytics.trackEvent("drawer_my_rides");
            ((MainActivity) getActivity()).selectItem(4);
        }

        if (!itemSelected) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Queries requests departing from now on, builds one ItemRequest per row into
     * Globals.itemRequests, then binds them to the list on the UI thread.
     */
    private class RequestList extends AsyncTask<Void, Void, Void> {

        // showProgress decides if a progress dialog is shown (true) or the list is refreshed
        // through the pull to refresh indicator (false).
        boolean showProgress;
        // Taken before the load, as the user may leave the list while it runs.
        Resources resources;
        // Set when the requests could not be loaded.
        boolean failed;

        public RequestList(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            resources = getResources();
            // showProgress = false means that loading the requests happens without showing a progress
            // dialog in the UI
            if (showProgress) {
                // Create a progressdialog
                mProgressDialog = new ProgressDialog(getActivity());
                // Set progressdialog title
                mProgressDialog.setTitle(getResources().getString(R.string.loading_requests_dialog));
                // Set progressdialog message
                mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
                mProgressDialog.setIndeterminate(false);
                // Prevents the progress dialog from being canceled by touching outside of it
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Show progressdialog
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The global list is replaced before the query runs. Readers see an empty list until
            // rows are added, and it stays empty if the first query fails.
            Globals.itemRequests = new ArrayList<>();

            try {
                // scheme name = Class Name
                ParseQuery<ParseObject> query = new ParseQuery<>("Requests");

                // The lower bound is sent as a Parse Date object: {"__type":"Date","iso":...}.
                // Results are then sorted by departure, earliest first.
                JSONObject dateJson = new JSONObject();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("EEST"));
                String sendTimeInUTC = formatter.format(Calendar.getInstance().getTime());
                try {
                    dateJson.put("__type", "Date");
                    dateJson.put("iso", sendTimeInUTC);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                query.whereGreaterThanOrEqualTo("Time_of_Departure", dateJson);

                query.orderByAscending("Time_of_Departure");
                objects = query.find();

                // The loop below reassigns objects with like and dislike results. The for-each
                // keeps iterating the original request list, because its iterator was taken before
                // those reassignments.
                for (ParseObject item : objects) {

                    try {

                        itemRequest = new ItemRequest();
                        // The callback below runs later, so it keeps its own reference to this item
                        final ItemRequest currentRequest = itemRequest;

                        itemRequest.setRequest_parse_id(item.getObjectId());
                        //Gets the name from the user who created the request in the Parse table
                        ParseQuery<ParseObject> userQuery = ParseQuery.getQuery("_User");
                        ParseUser parseUser = item.getParseUser("CreatedBy");
                        // Name and facebookID arrive asynchronously, so they may be filled in
                        // after the row is already in the list.
                        userQuery.getInBackground(parseUser.getObjectId(), new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (e == null) {
                                    currentRequest.setName(object.getString("first_name") + " " + object.getString("last_name"));
                                    currentRequest.setFacebookID(object.getString("facebookID"));
                                } else if (getActivity() != null) {
                                    Toast.makeText(getActivity().getBaseContext(),
                                            R.string.error_something_went_wrong,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Departure, Arrival and Description are stored as arrays, and only
                        // element 0 is used. A JSONException anywhere in this block skips just
                        // this request.
                        itemRequest.setDeparture(item.getJSONArray("Departure").get(0).toString());
                        itemRequest.setArrival(item.getJSONArray("Arrival").get(0).toString());
                        itemRequest.setPassengersNeeded(item.getNumber("Passengers_Needed").intValue());
                        itemRequest.setSeatsTaken(item.getNumber("Seats_Taken").intValue());
                        itemRequest.setDescription(item.getJSONArray("Description").get(0).toString());

                        //Populate the date field with the day-month-hour information
                        Date date = (Date) item.get("Time_of_Departure");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);


                        //Fill the itemRequest with the date information that will be
                        //decided how to display
                        Calendar calculationsCalendar = Calendar.getInstance();
                        // The initial time difference between the departure date and today, in milliseconds
                        long timeDifference = calendar.getTimeInMillis() - calculationsCalendar.getTimeInMillis();
                        // Fast forward the date to tomorrow, on a 00:00 hour, so the difference between
                        // tomorrow and today can be calculated
                        calculationsCalendar.add(Calendar.DATE, 1);
                        calculationsCalendar.set(Calendar.HOUR_OF_DAY, 00);
                        calculationsCalendar.set(Calendar.MINUTE, 00);
                        calculationsCalendar.set(Calendar.SECOND, 00);
                        calculationsCalendar.set(Calendar.MILLISECOND, 00);
                        // The time left until tomorrow's midnight
                        long timeTillMidnight = calculationsCalendar.getTimeInMillis() - System.currentTimeMillis();
                        // The difference is read below as a time of day counted from the epoch,
                        // which gives the hours left only in UTC
                        calculationsCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                        // If the request was created for a time that has yet to elapse, as in there should be
                        // time difference that is greater than 0 milliseconds to show anything
                        if (timeDifference >= 0) {

                            // The string that will contain the text that is about to be shown
                            String time = "";
                            // There are three display forms. Under an hour away gives a minutes
                            // and seconds countdown, e.g. 45 min 30 s left shows "45 minutes 30
                            // seconds". Before tomorrow's midnight gives hours and minutes.
                            // Anything later gives the date and "HH : mm".
                            if (timeDifference < 60 * 60 * 1000) {
                                // If the request has departure less than 60 minutes from the current time
                                calculationsCalendar.setTimeInMillis(timeDifference);

                                time += resources.getString(R.string.departing_in) + "\n";
                                time += calculationsCalendar.get(Calendar.MINUTE) + " " + resources.getString(R.string.minutes) + " " + calculationsCalendar.get(Calendar.SECOND) + " " + resources.getString(R.string.seconds);

                            } else if (timeDifference < timeTillMidnight) {
                                // If the request has departure before midnight
                                calculationsCalendar.setTimeInMillis(timeDifference);

                                time += resources.getString(R.string.departing_in) + "\n";

                                if (calculationsCalendar.get(Calendar.HOUR_OF_DAY) > 0) {
                                    // The hours part is left out when it is 0, so only minutes
                                    // are shown.
                                    time += calculationsCalendar.get(Calendar.HOUR_OF_DAY) + " " + resources.getString(R.string.hours) + " ";
                                }
                                time += calculationsCalendar.get(Calendar.MINUTE) + " " + resources.getString(R.string.minutes);
                            } else {
                                // If the request has departure after midnight
                                time += calendar.get(Calendar.DATE) + " " + new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()) + " " + calendar.get(Calendar.YEAR) + "\n";

                                // Hour and minute are zero-padded by hand: 9:05 becomes "09 : 05".
                                if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
                                    time += "0" + calendar.get(Calendar.HOUR_OF_DAY);
                                } else {
                                    time += calendar.get(Calendar.HOUR_OF_DAY);
                                }
                                if (calendar.get(Calendar.MINUTE) < 10) {
                                    time += " : 0" + calendar.get(Calendar.MINUTE);
                                } else {
                                    time += " : " + calendar.get(Calendar.MINUTE);
                                }
                            }
                            itemRequest.setTime(time);
                        } else {
                            // show something to the user
                            itemRequest.setTime(resources.getString(R.string.request_finished));
                            // A departure that passes between the query and this point ends up
                            // here.
                            Log.e(TAG, "Request is in the past");
                        }


                        // Calendar.MONTH is 0-based, so 1 is added: March is stored as 3.
                        itemRequest.setDay(calendar.get(Calendar.DATE));
                        itemRequest.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                        itemRequest.setMinute(calendar.get(Calendar.MINUTE));
                        itemRequest.setMonth(calendar.get(Calendar.MONTH) + 1);
                        itemRequest.setMonthString(new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()));
                        itemRequest.setYear(calendar.get(Calendar.YEAR));


                        // Coordinates are also stored as arrays, and only element 0 is decoded.
                        itemRequest.setArrivalCoordonates(Utilities.decodeParseCoordonates(item.getJSONArray("Arrival_Coordonates").get(0).toString()));
                        itemRequest.setDepartureCoordonates(Utilities.decodeParseCoordonates(item.getJSONArray("Departure_Coordonates").get(0).toString()));

                        // Counts the likes received by this item's creator
                        ParseQuery<ParseObject> query_likes = new ParseQuery<>("Like");
                        query_likes.whereEqualTo("SentTo", item.getParseUser("CreatedBy"));
                        objects = query_likes.find();

                        // The counters are fields, so they are reset for each request to keep
                        // counts from carrying over.
                        nr_likes = 0;
                        for (ParseObject like : objects) {
                            try {
                                nr_likes++;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        itemRequest.setNr_likes(String.valueOf(nr_likes));

                        // Same as above, but for dislikes instead of likes
                        ParseQuery<ParseObject> query_dislikes = new ParseQuery<>("Dislike");
                        query_dislikes.whereEqualTo("SentTo", item.getParseUser("CreatedBy"));
                        objects = query_dislikes.find();

                        nr_dislikes = 0;
                        for (ParseObject dislike : objects) {
                            try {
                                nr_dislikes++;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        itemRequest.setNr_dislikes(String.valueOf(nr_dislikes));

                        // A request is added only after every step above succeeds. A
                        // ParseException from the like or dislike query leaves this loop entirely,
                        // keeping the requests already added.
                        Globals.itemRequests.add(itemRequest);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } catch (ParseException e) {
                failed = true;
                Log.e(TAG, "parse error" + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Locate the listview in the fragment's layout
                listview = (ListView) getView().findViewById(R.id.list);
                listview.getEmptyView().setVisibility(View.VISIBLE);
                // Pass the results into the adapter class
                adapter = new AdapterRequestList(getActivity(), Globals.itemRequests);
                // Set the adapter to the listview
                listview.setAdapter(adapter);
                if (failed) {
                    Toast.makeText(getActivity(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                }

            } catch (NullPointerException e) {
                Log.e(TAG, "No requests retrived");
            }

            // When showProgress = false, the loading of the requests happens without a progress dialog.
            // There is only a Pull to Refresh at the top of the listview that keeps running until the
            // requests are loaded.
            if (showProgress) {
                // Close the progressdialog that informs the user
                mProgressDialog.dismiss();
            } else {
                // Hide the pull to refresh item
                swipeContainer.setRefreshing(false);
            }
        }
    }

    private void changeFragment(Fragment selectedFragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, selectedFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must hold focus to receive key events. Back on ACTION_UP goes to drawer item 0
        // instead of popping the back stack. ACTION_DOWN returns false and passes through.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }
}
