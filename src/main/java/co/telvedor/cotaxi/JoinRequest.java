/*
 * Shows one ride request named by the starting intent's extras and lets the viewer join it, give
 * up a seat in it, or delete it as its creator. onCreate runs blocking Parse queries on the UI
 * thread to load the request's record, the creator's like and dislike counts, a departure-time
 * text and the passengers, then fills the header views and the horizontal passenger list.
 * getCreatorParseUser then fetches the creator in the background; when it returns it rebuilds the
 * menu, sets the button's label and visibility, and starts JoinRequestList, which fills the list
 * with pending join requests sent to the current user. The button's label picks the action in
 * onJoinRequest, and postRequestActive blocks new taps until the chosen chain ends. Outcomes reach
 * the caller through setResult with a CallTaxi or RefreshList extra.
 */
package co.telvedor.cotaxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.ValueEventListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.lucasr.twowayview.TwoWayView;

/**
 * The class is use for when users join requests posted
 */
public class JoinRequest extends FragmentActivity {

    public static int JOIN_REQUEST_IDENTIFIER = 1;

    /**
     * Creator of the request. It is null until the callback in getCreatorParseUser sets it, and
     * onCreateOptionsMenu, joinRequestParse and deleteRequest read it.
     */
    ParseUser creatorParseUser;

    CircleImageView facebookImage;

    TextView textView_name;
    TextView textView_departure;
    TextView textView_arrival;
    TextView textView_passengers_needed;
    TextView textView_time;
    TextView textView_description;
    TextView textView_nr_likes;
    TextView textView_nr_dislikes;

    /**
     * Result of the Requests lookup by objectId, so it has zero or one entry; onCreate fills it
     * and deleteRequest fills it again.
     */
    List<ParseObject> listGetRequest;
    List<ParseObject> ob_myRides;
    List<ParseObject> ob_user;

    /**
     * Extras of the starting intent. onCreate reads the request's fields from it, then adds two
     * keys and hands the same bundle to the chat fragment.
     */
    Bundle bundleFromPushNotification;

    String request_object_id;
    String name;
    String facebookID;
    String departure;
    String arrival;

    /**
     * passengers_needed comes from the extras, while seats_taken comes from the Requests record;
     * the header shows them as "seats_taken / passengers_needed".
     */
    int passengers_needed;
    int seats_taken;

    String time;
    /**
     * Passengers other than the creator. The same list object is handed to AdapterPassengers, so
     * addNewPassanger can append to it and notify the adapter.
     */
    public List<ItemPassenger> itemPassengers;
    ItemPassenger itemPassenger;

    TwoWayView passengersListView;

    Button postRequestButton;

    ProgressDialog progressDialog;
    String description;

    private String TAG = "JoinRequest";

    /**
     * Each is incremented once per Like or Dislike row found for the creator, then shown in the
     * header and passed on to UserProfile.
     */
    int nr_likes = 0;
    int nr_dislikes = 0;
    String nr_feedbacks;

    /**
     * Set when the user is sent to ActivityLogin from onJoinRequest; onStart reads it and resets
     * it after the user returns.
     */
    private boolean refreshActivity = false;

    // Join Request
    ItemJoinRequest itemJoinRequest;
    AdapterJoinRequest adapter;
    ListView listview;
    ProgressDialog mProgressDialog;

    // Chat
    private ValueEventListener mChatConnectedListener;
    /**
     * Filled by JoinRequestList.doInBackground on a worker thread and bound to the list's adapter
     * in onPostExecute.
     */
    List<ItemJoinRequest> itemJoinRequests = new ArrayList<ItemJoinRequest>();
    // Creating list object for storing all the values
    List<ParseObject> ob;

    /**
     * True while the join or give-up button accepts taps. onJoinRequest clears it before starting
     * an action, and each branch of that action's chain sets it back.
     */
    boolean postRequestActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Everything below runs synchronously in onCreate, including several Parse find() calls,
        // so the screen appears only after those queries return.
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, which is called next in
        // both branches.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        // When offline, only the no-network layout is shown and none of the fields below are set.
        // Tapping it finishes this screen and starts it again with the same intent, so the extras
        // survive the retry.
        if (!Utilities.isOnline(JoinRequest.this)) {
            setContentView(R.layout.no_network);
            findViewById(R.id.no_network_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    startActivity(getIntent());
                }
            });
        } else {

            setContentView(R.layout.join_request);
            ActionBar actionBar = getActionBar();

            listview = (ListView) findViewById(R.id.list);
            // Inflate header view
            LayoutInflater inflater_header = getLayoutInflater();
            // Inflated with the list as parent but not attached, so the list's layout params
            // apply. It is added as a non-selectable header with no data, before any adapter is
            // set on the list.
            ViewGroup header = (ViewGroup) inflater_header.inflate(R.layout.header_join_request, listview, false);
            listview.addHeaderView(header, null, false);

            actionBar.setDisplayHomeAsUpEnabled(true);

            // Get data from intent
            bundleFromPushNotification = getIntent().getExtras();

            request_object_id = bundleFromPushNotification.getString("RequestObjectId");
            name = bundleFromPushNotification.getString("name");
            departure = bundleFromPushNotification.getString("departure");
            arrival = bundleFromPushNotification.getString("arrival");
            passengers_needed = bundleFromPushNotification.getInt("passengers_needed");
            facebookID = bundleFromPushNotification.getString("facebookID");
            description = bundleFromPushNotification.getString("description");

            // Request
            ParseQuery<ParseObject> queryGetRequest = new ParseQuery<ParseObject>("Requests");
            // Matching on objectId yields at most one row, and get(0) below is reached only after
            // the size check.
            queryGetRequest.whereEqualTo("objectId", request_object_id);

            try {
                listGetRequest = queryGetRequest.find();

                if (listGetRequest.size() > 0) {

                    seats_taken = listGetRequest.get(0).getInt("Seats_Taken");

                    // Like
                    ParseQuery<ParseObject> query_likes = new ParseQuery<ParseObject>("Like");
                    // Likes are counted for the user who created the request, not for the request
                    // itself; the same pointer is used for dislikes below.
                    query_likes.whereEqualTo("SentTo", listGetRequest.get(0).getParseUser("CreatedBy"));

                    ob = query_likes.find();
                    // The loop only counts rows, so nr_likes ends equal to ob.size(); ob is reused
                    // for the dislike query next.
                    for (ParseObject user_likes : ob) {
                        try {
                            nr_likes++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Dislike
                    ParseQuery<ParseObject> query_dislikes = new ParseQuery<ParseObject>("Dislike");
                    query_dislikes.whereEqualTo("SentTo", listGetRequest.get(0).getParseUser("CreatedBy"));

                    ob = query_dislikes.find();
                    for (ParseObject user_dislikes : ob) {
                        try {
                            nr_dislikes++;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Calculate the correct time
                    Date date = (Date) listGetRequest.get(0).get("Time_of_Departure");

                    Calendar calendar = Calendar.getInstance();
                    // calendar holds the departure in the device's local time zone. Its fields are
                    // read in the later-day branch, and its millis are used for the difference.
                    calendar.setTime(date);

                    Calendar calculationsCalendar = Calendar.getInstance();

                    // Departure minus now in milliseconds: negative means the request has passed,
                    // zero or more means it is still ahead.
                    long timeDifferenceInMilliseconds = calendar.getTimeInMillis() - calculationsCalendar.getTimeInMillis();

                    // Rolls the calendar from now to the next local midnight, so
                    // millisecondsUntilMidnight is the time left today. For example, at 10:00
                    // about 14 hours (50,400,000 ms) remain.
                    calculationsCalendar.add(Calendar.DATE, 1);
                    calculationsCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    calculationsCalendar.set(Calendar.MINUTE, 0);
                    calculationsCalendar.set(Calendar.SECOND, 0);
                    calculationsCalendar.set(Calendar.MILLISECOND, 0);
                    long millisecondsUntilMidnight = calculationsCalendar.getTimeInMillis() - System.currentTimeMillis();
                    // The difference is read below as a time of day counted from the epoch, which
                    // gives the hours left only in UTC
                    calculationsCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

                    // Three cases follow: under an hour away, later today, or on a later day. Past
                    // departures get the request_finished text instead.
                    if (timeDifferenceInMilliseconds >= 0) {
                        String make_time_request = "";

                        // The departure is less than an hour away, so the difference is loaded
                        // into a Calendar as if it were a time after the epoch, and its minute and
                        // second fields are read: 754,000 ms reads as 12 minutes 34 seconds.
                        if (timeDifferenceInMilliseconds < 1 * 1000 * 60 * 60) {
                            calculationsCalendar.setTimeInMillis(timeDifferenceInMilliseconds);

                            make_time_request += getResources().getString(R.string.departing_in) + "\n";

                            make_time_request += calculationsCalendar.get(Calendar.MINUTE) + " " + getResources().getString(R.string.minutes) + " " +
                                    calculationsCalendar.get(Calendar.SECOND) + " " + getResources().getString(R.string.seconds);

                        } else if (timeDifferenceInMilliseconds < millisecondsUntilMidnight) {
                            // Same UTC reading as the first branch. A difference of 19,200,000 ms
                            // (a departure at 15:20 viewed at 10:00) reads as HOUR_OF_DAY 5 and
                            // MINUTE 20. The branch is only taken when the difference is less than
                            // the time left before midnight, so the hour field holds the whole
                            // hour count; seconds are dropped here.
                            calculationsCalendar.setTimeInMillis(timeDifferenceInMilliseconds);

                            make_time_request += getResources().getString(R.string.departing_in) + "\n";
                            // The hour field is shown only when it is above zero; otherwise only
                            // minutes are shown.
                            if (calculationsCalendar.get(Calendar.HOUR_OF_DAY) > 0) {
                                make_time_request += calculationsCalendar.get(Calendar.HOUR_OF_DAY) + " " + getResources().getString(R.string.hours) + " ";
                            }
                            make_time_request += calculationsCalendar.get(Calendar.MINUTE) + " " + getResources().getString(R.string.minutes);
                        } else {
                            // The departure falls after today's midnight, so an absolute local
                            // date and time are shown: day number, short month name in the default
                            // locale, year, then the time on a new line.
                            make_time_request += calendar.get(Calendar.DAY_OF_MONTH) + " " + new SimpleDateFormat("MMM", Locale.getDefault()).format(calendar.getTime()) + " " + calendar.get(Calendar.YEAR) + "\n";

                            // Hours and minutes are zero-padded to two digits by hand: 8:05
                            // becomes "08 : 05", while 14:30 stays "14 : 30".
                            if (calendar.get(Calendar.HOUR_OF_DAY) < 10)
                                make_time_request += "0" + calendar.get(Calendar.HOUR_OF_DAY);
                            else
                                make_time_request += calendar.get(Calendar.HOUR_OF_DAY);
                            if (calendar.get(Calendar.MINUTE) < 10)
                                make_time_request += " : 0" + calendar.get(Calendar.MINUTE);
                            else
                                make_time_request += " : " + calendar.get(Calendar.MINUTE);

                        }
                        // time is set on both paths here, so it is non-null for the comparisons at
                        // 276 and in getCreatorParseUser.
                        time = make_time_request;
                    }else{
                        time = getResources().getString(R.string.request_finished);
                        Log.e(TAG, "Request is in the past");
                    }

                    textView_name = (TextView) findViewById(R.id.join_name);
                    textView_departure = (TextView) findViewById(R.id.join_departure);
                    textView_arrival = (TextView) findViewById(R.id.join_arrival);
                    textView_passengers_needed = (TextView) findViewById(R.id.join_passengers_needed);
                    textView_time = (TextView) findViewById(R.id.join_time);
                    textView_description = (TextView) findViewById(R.id.description);
                    textView_nr_likes = (TextView) findViewById(R.id.nr_likes);
                    textView_nr_dislikes = (TextView) findViewById(R.id.nr_dislikes);

                    // Facebook image
                    facebookImage = (CircleImageView) findViewById(R.id.join_facebook_image);

                    postRequestButton = (Button) findViewById(R.id.postRequestButton);

                    // An expired request hides the join button at once. getCreatorParseUser later
                    // also hides it for the creator and shows the expired notes.
                    if (time.equals(getResources().getString(R.string.request_finished))) {
                        postRequestButton.setVisibility(View.GONE);
                    }

                    textView_name.setText(name);
                    textView_departure.setText(departure);
                    textView_arrival.setText(arrival);
                    // Seats taken is read from the server record, while the needed count comes
                    // from the extras.
                    textView_passengers_needed.setText(seats_taken + " / " + passengers_needed);

                    textView_time.setText(time);

                    if (!description.isEmpty()) {
                        textView_description.setText(description);
                    } else {
                        textView_description.setVisibility(View.GONE);
                    }

                    textView_nr_likes.setText(String.valueOf(nr_likes));
                    textView_nr_dislikes.setText(String.valueOf(nr_dislikes));

                    // Load image
                    Picasso.with(getBaseContext()).load("https://graph.facebook.com/" + facebookID + "/picture?type=large").into(facebookImage);

                    // Starts a background fetch. The menu, the button's label and visibility, and
                    // the join-request list are all set in its callback, after onCreate has
                    // returned.
                    getCreatorParseUser(request_object_id);

                    // Passes the shown request's id to Utilities.saveNotificationRequestID;
                    // onPause passes null to the same call.
                    Utilities.saveNotificationRequestID(JoinRequest.this, request_object_id);
                    facebookImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // UserProfile receives the request's id and class name rather than a
                            // user id, along with the counts already computed here.
                            Intent intent = new Intent(getBaseContext(), UserProfile.class);
                            // Send information to UserProfile
                            intent.putExtra("ObjectId", request_object_id);
                            intent.putExtra("ObjectClass", "Requests");
                            intent.putExtra("nr_likes", nr_likes);
                            intent.putExtra("nr_dislikes", nr_dislikes);
                            intent.putExtra("nr_feedbacks", nr_feedbacks);

                            startActivity(intent);
                        }
                    });

                    // The chat footer and fragment are set up only when
                    // Utilities.isFacebookLoggedIn() is true; otherwise the list has no footer.
                    if (Utilities.isFacebookLoggedIn()) {
                        // Inflate footer holding the chat at the bottom of the listview
                        LayoutInflater inflater_footer = getLayoutInflater();
                        ViewGroup footer = (ViewGroup) inflater_footer.inflate(R.layout.footer_join_request, listview, false);
                        listview.addFooterView(footer, null, false);

                        // Show chat
                        FragmentChat chat = (FragmentChat) getSupportFragmentManager().findFragmentById(R.id.chat);
                        // Adds the request id and the current user's first name to the extras
                        // bundle before the chat fragment is given that bundle.
                        bundleFromPushNotification.putString("request_object_id", request_object_id);
                        bundleFromPushNotification.putString("first_name", ParseUser.getCurrentUser().getString("first_name"));
                        chat.initializeChat(bundleFromPushNotification);

                        // Allow scrolling inside the chat
                        ImageView transparentImageView = (ImageView) footer.findViewById(R.id.transparent_image);
                        // The transparent image sits over the chat inside a list row. On DOWN and
                        // MOVE it stops the ListView from stealing the gesture and returns false,
                        // so the touch passes on to the chat. UP lets the ListView intercept again
                        // and consumes the event.
                        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                int action = event.getAction();
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                        // Disallow ListView to intercept touch events.
                                        JoinRequest.this.listview.requestDisallowInterceptTouchEvent(true);
                                        // Disable touch on transparent view
                                        return false;

                                    case MotionEvent.ACTION_UP:
                                        // Allow ListView to intercept touch events.
                                        JoinRequest.this.listview.requestDisallowInterceptTouchEvent(false);
                                        return true;

                                    case MotionEvent.ACTION_MOVE:
                                        JoinRequest.this.listview.requestDisallowInterceptTouchEvent(true);
                                        return false;

                                    default:
                                        return true;
                                }
                            }
                        });
                    }

                    // Call taxi button
                    ImageView expired_request_call_taxi_image = (ImageView) findViewById(R.id.expired_request_call_taxi_image);
                    // Returns CallTaxi=true to the calling activity with RESULT_OK and closes this
                    // screen.
                    expired_request_call_taxi_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("CallTaxi", true);
                            setResult(Activity.RESULT_OK, resultIntent);
                            Log.d(TAG, "Calling taxi");
                            finish();
                        }
                    });

                } else {
                    Log.e(TAG, "Request not found");
                    // finish() does not end onCreate, so after this branch, and after the catch
                    // below, the passenger lookup that follows still runs.
                    finish();
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_request_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_LONG).show();
                finish();
            }

            // People joining
            itemPassengers = new ArrayList<ItemPassenger>();
            // Each MyRides row links one joined user to a request; filtering on a pointer built
            // with createWithoutData needs no extra fetch of the request.
            ParseQuery<ParseObject> queryMyRides = new ParseQuery<ParseObject>("MyRides");
            ParseObject requestMyRides = ParseObject.createWithoutData("Requests", request_object_id);
            queryMyRides.whereEqualTo("Request", requestMyRides);

            try {
                ob_myRides = queryMyRides.find();
                for (ParseObject firstJoin : ob_myRides) {
                    itemPassenger = new ItemPassenger();

                    ParseUser passanger = firstJoin.getParseUser("Joined");
                    ParseUser request_creator = firstJoin.getParseUser("CreatedBy");

                    // MyRides rows whose Joined user is also the request's creator are skipped, so
                    // the strip shows only other passengers.
                    if (!passanger.getObjectId().equals(request_creator.getObjectId())) {
                        itemPassenger.setUserObjectId(passanger.getObjectId());

                        // One more blocking query per passenger to read the facebookID field from
                        // that user's row.
                        ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("_User");
                        queryUser.whereEqualTo("objectId", passanger.getObjectId());

                        ob_user = queryUser.find();
                        String facebookID = ob_user.get(0).getString("facebookID");
                        Log.d("HorizontalListView", "Setting facebook id " + ob_user.get(0).getString("facebookID"));
                        itemPassenger.setFacebookID(facebookID);
                        itemPassengers.add(itemPassenger);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            passengersListView = (TwoWayView) this.findViewById(R.id.lvItems);

            Log.d("HorizontalListView", "Passangers count " + itemPassengers.size());

            for (int i = 0; i < itemPassengers.size(); i++)
                Log.d("HorizontalListView", "Passanger id " + itemPassengers.get(i).getFacebookID() + " position " + i);

            // With passengers, the strip uses AdapterPassengers. With none, it shows a one-line
            // ArrayAdapter holding the no-passengers message, and its touch listener consumes MOVE
            // events so that row cannot be scrolled.
            if (itemPassengers.size() > 0) {
                AdapterPassengers adapterPassengers = new AdapterPassengers(getBaseContext(), itemPassengers);
                passengersListView.setAdapter(adapterPassengers);
            } else {
                ArrayList<String> items = new ArrayList<String>();
                items.add(getResources().getString(R.string.error_no_passengers));

                ArrayAdapter<String> errorAdapter = new ArrayAdapter<String>(this, R.layout.no_passangers, items);

                passengersListView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }
                });

                passengersListView.setAdapter(errorAdapter);
            }
        }
    }
    // Join request
    public void onJoinRequest(View v) {
        // Public with a View parameter, matching a layout onClick handler. Taps are ignored while
        // an earlier join or give-up has not finished.
        if(postRequestActive) {
            if (!Utilities.isOnline(this)) {
                Toast.makeText(getBaseContext(), getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
            } else {
                if (Utilities.isFacebookLoggedIn()) {
                    // The action is chosen by the button's current text: join_request starts the
                    // join chain, and give_up_ride, set by getCreatorParseUser for users already
                    // in the ride, starts the give-up chain.
                    if (postRequestButton.getText().equals(getResources().getString(R.string.join_request))) { // Join request
                        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_join_request_title), getResources().getString(R.string.currently_loading), false);
                        postRequestActive = false;
                        progressJoinRequest();
                    }else if(postRequestButton.getText().equals(getResources().getString(R.string.give_up_ride))){ // Give up ride
                        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dialog_give_up_ride_title), getResources().getString(R.string.currently_loading), false);
                        postRequestActive = false;
                        progressGiveUpRide();
                    }

                    // The dialog is dismissed 100 ms after being posted. progressGiveUpRide blocks
                    // the UI thread, so for a give-up this runs only after that work returns. For
                    // a join the work is asynchronous, so the dialog closes before the result
                    // arrives.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    }, 100);

                } else {
                    // A user who is not logged in is offered the login screen; choosing yes sets
                    // refreshActivity so onStart can reload this screen on return.
                    new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.ask_to_login_title)).setMessage(getResources().getString(R.string.ask_to_login_text_request_to_join)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(JoinRequest.this, ActivityLogin.class);
                            refreshActivity = true;
                            startActivity(intent);
                        }}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                        }}).setIcon(R.drawable.ic_action_color_cotaxi).show();
                }
            }
        }
    }

    // Join request action dialog
    private void action_dialog(String msg, String title) {
        // Used after a join request is saved; pressing Done closes this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setTitle(title);

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void action_dialog(String msg) {
        // Titleless variant used after giving up a ride; Done likewise closes the screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    private void dialog_delete_request() {
        // Confirmation shown from the delete menu item, which onCreateOptionsMenu inflates only
        // for the creator; yes runs deleteRequest on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.request_delete_dialog_message));

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteRequest();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    // Join request push notification
    public void parse_push_notifications(String toUser, String text, String title) {

        // Parameters for the "join_request" cloud function. Besides the target user, text and
        // title, they carry the request's id, name, departure, arrival, needed count, facebookID
        // and description, the same fields onCreate reads from its extras. The call runs in the
        // background, and only an error is logged.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("param_tag", getResources().getString(R.string.join_tag));
        params.put("param_user", toUser);
        params.put("param_text", text);
        params.put("param_title", title);
        params.put("param_request_object_id", request_object_id);
        params.put("param_name", name);
        params.put("param_departure", departure);
        params.put("param_arrival", arrival);
        params.put("param_passengers_needed", passengers_needed);
        params.put("param_facebookID", facebookID);
        params.put("param_description", description);

        ParseCloud.callFunctionInBackground("join_request", params, new FunctionCallback<Float>() {
            public void done(Float result, ParseException e) {
                if (e != null) {
                    Log.d(TAG, "push notification ERROR: " + e.toString());
                }
            }
        });
    }

    /**
     * Fetches the request in the background and reads its CreatedBy pointer. The callback then
     * rebuilds the options menu, hides the button for the creator, shows the owner or passenger
     * note if the request has expired, and checks whether the current user already rides to set
     * the button label. It finishes by starting JoinRequestList.
     */
    private void getCreatorParseUser(String requests_object_id) {
        // Find queries
        ParseQuery<ParseObject> queryRequests = ParseQuery.getQuery("Requests");
        queryRequests.getInBackground(requests_object_id, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    creatorParseUser = object.getParseUser("CreatedBy");
                    // Rebuilding the menu lets onCreateOptionsMenu see the creator now set and add
                    // the delete item when the viewer is the creator.
                    invalidateOptionsMenu();


                    if(ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId().equals(creatorParseUser.getObjectId())){
                        postRequestButton.setVisibility(View.GONE);
                    }
                    // If request is expired, make notes for organizers / passengers
                    if(time.equals(getResources().getString(R.string.request_finished))) {
                        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId().equals(creatorParseUser.getObjectId())) {
                            LinearLayout request_expired_owner = (LinearLayout)findViewById(R.id.request_expired_owner);
                            request_expired_owner.setVisibility(View.VISIBLE);
                        } else {
                            LinearLayout request_expired_passenger = (LinearLayout)findViewById(R.id.request_expired_passenger);
                            request_expired_passenger.setVisibility(View.VISIBLE);
                        }
                    }

                    ParseObject request = ParseObject.createWithoutData("Requests", request_object_id);

                    ParseQuery<ParseObject> queryMyRides = ParseQuery.getQuery("MyRides");
                    // Looks for a MyRides row linking the current user to this request where the
                    // current user is not the creator; a match means the user already has a seat,
                    // so the button switches to give_up_ride.
                    queryMyRides.whereEqualTo("Joined", ParseUser.getCurrentUser());
                    queryMyRides.whereNotEqualTo("CreatedBy", ParseUser.getCurrentUser()); // Not the creator of the request
                    queryMyRides.whereEqualTo("Request", request);

                    try {
                        List<ParseObject> listMyRides = queryMyRides.find();

                        if (listMyRides.size() > 0) {
                            postRequestButton.setText(getResources().getString(R.string.give_up_ride));
                        }

                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }

                    // Started for every successful fetch; its query is limited to join requests
                    // sent to the current user, and joinRequestParse sends them to the creator.
                    new JoinRequestList().execute();
                } else {
                    Log.d(TAG, " Error loading user from requests class " + e.toString());
                }
            }
        });
    }

    /**
     * Records a join request as a JoinRequest row with Status "pending" from the current user to
     * the creator, pointing at this request. Seats_Taken is not changed here. Once the save
     * succeeds, the confirmation dialog is shown and a push goes to the creator; a failed save
     * only shows a toast.
     */
    private void joinRequestParse() {

        // JoinRequest
        ParseObject joinRequest = new ParseObject("JoinRequest");

        joinRequest.put("SentFrom", ParseUser.getCurrentUser());
        joinRequest.put("SentTo", creatorParseUser);

        joinRequest.put("Status", "pending");
        ParseObject request = ParseObject.createWithoutData("Requests", request_object_id);

        joinRequest.put("Request", request);

        joinRequest.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                try {
                    if (e != null) {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d(TAG, "joinRequestParse sent to Parse succesfully " + request_object_id);
                    action_dialog(getResources().getString(R.string.join_request_message), getResources().getString(R.string.join_request_title));

                    parse_push_notifications(creatorParseUser.getObjectId(), ParseUser.getCurrentUser().getString("first_name") + " " + getResources().getString(R.string.push_join_request), getResources().getString(R.string.new_request_alert));
                } catch (IllegalStateException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void check_if_first_join(FindCallback<ParseObject> findcallback) {
        // Matches any JoinRequest row from the current user for this request, whatever its Status,
        // so a row marked given up or deleted still counts as having asked.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("JoinRequest");
        query.whereEqualTo("SentFrom", ParseUser.getCurrentUser());
        query.whereEqualTo("Request", ParseObject.createWithoutData("Requests", request_object_id));
        query.findInBackground(findcallback);
    }

    /**
     * Runs on the UI thread with blocking finds: marks the user's first JoinRequest row as given
     * up, deletes the first matching MyRides row, and lowers Seats_Taken by one (for example from
     * 3 to 2). It then pushes a notice to the other riders. The saves and the delete run in the
     * background and are not awaited.
     */
    private void give_up_ride() {
        ParseObject request = ParseObject.createWithoutData("Requests", request_object_id);

        // Find queries
        ParseQuery<ParseObject> queryJoinRequest = ParseQuery.getQuery("JoinRequest");
        queryJoinRequest.whereEqualTo("SentFrom", ParseUser.getCurrentUser());
        queryJoinRequest.whereEqualTo("Request", request);

        try {
            List<ParseObject> listParseObject = queryJoinRequest.find();
            if (listParseObject.size() > 0) {
                listParseObject.get(0).put("Status", "gived up ride");
                listParseObject.get(0).saveInBackground();
            }

            ParseQuery<ParseObject> queryMyRides = ParseQuery.getQuery("MyRides");
            queryMyRides.whereEqualTo("Joined", ParseUser.getCurrentUser());
            queryMyRides.whereEqualTo("Request", request);

            listParseObject = queryMyRides.find();
            if (listParseObject.size() > 0) {
                listParseObject.get(0).deleteInBackground();

            }
            ParseQuery<ParseObject> queryRequests = ParseQuery.getQuery("Requests");
            queryRequests.whereEqualTo("objectId", request_object_id);

            listParseObject = queryRequests.find();

            if (listParseObject.size() > 0) {
                int seats_taken = listParseObject.get(0).getInt("Seats_Taken");
                listParseObject.get(0).put("Seats_Taken", seats_taken - 1);
                listParseObject.get(0).saveInBackground();
            }

            // Send push notification
            ParseQuery<ParseObject> queryNotification = ParseQuery.getQuery("MyRides");
            queryNotification.whereEqualTo("Request", request);
            // Every other MyRides row for this request gets a push, which can include the
            // creator's own row.
            queryNotification.whereNotEqualTo("Joined", ParseUser.getCurrentUser());

            List<ParseObject> otherRides = queryNotification.find();
            for (ParseObject object : otherRides) {
                ParseUser requestPassenger = object.getParseUser("Joined");
                parse_push_notifications(requestPassenger.getObjectId(), ParseUser.getCurrentUser().getString("first_name") + " " + getResources().getString(R.string.push_give_up_ride), getResources().getString(R.string.push_title_give_up_ride));
            }

            // Action reminder
            action_dialog(getResources().getString(R.string.give_up_ride_message));
            // Re-enabled on both success and failure so the button works again, though the Done
            // button of the success dialog closes the screen.
            postRequestActive = true;
        } catch (ParseException e) {
            Log.d(TAG, "give up ride catch");
            e.printStackTrace();
            postRequestActive = true;
            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Adds a passenger to the strip while this screen is open. When the list is empty, the
     * placeholder ArrayAdapter is first replaced by an AdapterPassengers bound to the same list,
     * so the cast below succeeds. The count shown then comes from the list's size, not from
     * Seats_Taken.
     */
    public void addNewPassanger(ItemPassenger newPassenger) {

        Log.d(TAG, "Add new passanger called");

        if (itemPassengers.size() <= 0) {
            AdapterPassengers adapterPassengers = new AdapterPassengers(getBaseContext(), itemPassengers);
            passengersListView.setAdapter(adapterPassengers);
        }
        itemPassengers.add(newPassenger);
        // Notify adapter about the new entry added
        AdapterPassengers newAdapterPassengers = (AdapterPassengers) passengersListView.getAdapter();
        newAdapterPassengers.notifyDataSetChanged();
        textView_passengers_needed.setText(itemPassengers.size() + " / " + passengers_needed);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("RefreshList", true);
        // Tells the caller to reload its list when this screen closes.
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Copies the request's fields into a new Requests_Deleted row, then deletes the original. It
     * also deletes the current user's MyRides row for it and marks their JoinRequest row
     * "deleted". The saves and deletes run in the background, but the blocking finds run on the UI
     * thread. Finally it returns RefreshList to the caller and closes.
     */
    private void deleteRequest() {
        // Find queries
        ParseQuery<ParseObject> queryGetRequest = new ParseQuery<ParseObject>("Requests");
        queryGetRequest.whereEqualTo("objectId", request_object_id);

        try {
            listGetRequest = queryGetRequest.find();

            if (listGetRequest.size() > 0) {
                // Set old request as deleted
                ParseObject requests_deleted = new ParseObject("Requests_Deleted");

                requests_deleted.put("CreatedBy", creatorParseUser);
                requests_deleted.put("Departure", listGetRequest.get(0).getJSONArray("Departure"));
                requests_deleted.put("Arrival", listGetRequest.get(0).getJSONArray("Arrival"));
                requests_deleted.put("Departure_Coordonates", listGetRequest.get(0).getJSONArray("Departure_Coordonates"));
                requests_deleted.put("Arrival_Coordonates", listGetRequest.get(0).getJSONArray("Arrival_Coordonates"));
                requests_deleted.put("Passengers_Needed", listGetRequest.get(0).getNumber("Passengers_Needed"));
                requests_deleted.put("Seats_Taken", listGetRequest.get(0).getNumber("Seats_Taken"));
                requests_deleted.put("Time_of_Departure", listGetRequest.get(0).get("Time_of_Departure"));
                requests_deleted.put("Description", listGetRequest.get(0).getJSONArray("Description"));

                requests_deleted.saveInBackground();
                listGetRequest.get(0).deleteInBackground();

            }

            ParseObject request = ParseObject.createWithoutData("Requests", request_object_id);

            ParseQuery<ParseObject> queryMyRides = ParseQuery.getQuery("MyRides");
            queryMyRides.whereEqualTo("Joined", ParseUser.getCurrentUser());
            queryMyRides.whereEqualTo("Request", request);

            List<ParseObject> listParseObject = queryMyRides.find();
            if (listParseObject.size() > 0) {
                listParseObject.get(0).deleteInBackground();
            }

            ParseQuery<ParseObject> queryJoinRequest = ParseQuery.getQuery("JoinRequest");
            queryJoinRequest.whereEqualTo("SentFrom", ParseUser.getCurrentUser());
            queryJoinRequest.whereEqualTo("Request", request);

            listParseObject = queryJoinRequest.find();
            if (listParseObject.size() > 0) {
                listParseObject.get(0).put("Status", "deleted");
                listParseObject.get(0).saveInBackground();
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra("RefreshList", true);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
            Toast.makeText(getBaseContext(), getResources().getString(R.string.request_deleted), Toast.LENGTH_LONG).show();
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    private void progressJoinRequest(){
        // Three steps in a row: check for an earlier request, fetch the current seat count, then
        // save the join request. A lookup error or an earlier request re-enables the button and
        // shows a toast.
        check_if_first_join(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                if (e != null) {
                    // The lookup failed, so nothing is known yet; the user may tap again.
                    postRequestActive = true;
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT).show();
                } else if (list.isEmpty()) {
                    // The user has not joined now, let's join!

                    ParseQuery<ParseObject> queryGetSeatsTaken = ParseQuery.getQuery("Requests");
                    queryGetSeatsTaken.getInBackground(request_object_id, new GetCallback<ParseObject>() {
                        public void done(ParseObject object, ParseException e) {
                            // Set back before the outcome is known, so every result of the seat
                            // check leaves the button usable.
                            postRequestActive = true;
                            if (e == null) {
                                int seats_taken = object.getInt("Seats_Taken");
                                // Compares the server's seat count with the needed count from the
                                // extras: with 3 needed, Seats_Taken 3 refuses the join, while 2
                                // lets it go ahead.
                                if (seats_taken >= passengers_needed) {
                                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_all_seats_taken), Toast.LENGTH_LONG).show();
                                } else {
                                    ParseAnalytics.trackEvent("button_request_join");
                                    // The dialog and the creator's push follow once the request is saved.
                                    joinRequestParse();
                                }
                            } else {
                                Log.e(TAG, "Error incrementing Seats_Taken " + e);
                            }
                        }});

                } else {
                    postRequestActive = true;
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.error_already_asked_to_join), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void progressGiveUpRide(){
        // Logs the analytics event, then runs the blocking give-up sequence on the UI thread.
        ParseAnalytics.trackEvent("button_give_up_ride");
        give_up_ride();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu only for the creator of the request

        try {
            // creatorParseUser is filled in by a background lookup and may still be null when the
            // menu is first built. The catch then leaves the delete item out until
            // getCreatorParseUser rebuilds the menu.
            if (ParseUser.getCurrentUser()!=null && ParseUser.getCurrentUser().getObjectId().equals(creatorParseUser.getObjectId())) {
                getMenuInflater().inflate(R.menu.menu_join_request, menu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean consume = false;
        // The home button calls onBackPressed and then finish; the delete item only opens the
        // confirmation dialog.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                finish();
                consume = true;
                break;
            case R.id.delete_request:
                dialog_delete_request();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the saved request id while the screen is not in the foreground; onCreate set it
        // when the request loaded.
        Utilities.saveNotificationRequestID(JoinRequest.this, null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a login attempt started from onJoinRequest, the screen is refreshed only if the
        // user is now logged in; the flag is cleared either way.
        if (refreshActivity) {
            if (Utilities.isFacebookLoggedIn())
                Utilities.refreshActivity(JoinRequest.this);
            refreshActivity = false;
        }
    }

    // Loads the pending join requests in the background, separately from the main UI thread using AsyncTask.
    private class JoinRequestList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Shows a progress dialog that a touch outside cannot close; onPostExecute dismisses
            // it after the adapter is bound.
            super.onPreExecute();

            // Create a progressdialog
            mProgressDialog = new ProgressDialog(JoinRequest.this);

            // Set progressdialog message
            mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);

            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Pending JoinRequest rows sent to the current user for this request, oldest first.
            // They are turned into ItemJoinRequest entries on the worker thread, and a
            // ParseException is only logged, leaving the list as it was.
            try {
                // Locate the class table named "JoinRequest" in Parse.com
                ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("JoinRequest");

                // Only join requests sent to the current user
                query.whereEqualTo("SentTo", ParseUser.getCurrentUser());

                ParseObject request = ParseObject.createWithoutData("Requests", request_object_id);
                query.whereEqualTo("Request", request);
                query.whereEqualTo("Status", "pending");

                // Order results by creation date
                query.orderByAscending("createdAt");
                ob = query.find();
                for (ParseObject for_request : ob) {
                    itemJoinRequest = new ItemJoinRequest();

                    itemJoinRequest.setObjectId(for_request.getObjectId());
                    itemJoinRequest.setSentFrom(for_request.getParseUser("SentFrom"));
                    itemJoinRequest.setSentTo(for_request.getParseUser("SentTo"));
                    itemJoinRequest.setRequestPointer(for_request.getParseObject("Request"));
                    itemJoinRequest.setStatus(for_request.getString("Status"));

                    itemJoinRequests.add(itemJoinRequest);
                }
            } catch (ParseException e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread; setting the adapter keeps the header and any chat footer
            // added in onCreate, and the list is built even when it is empty.
            try {
                // Pass the results into the adapter
                adapter = new AdapterJoinRequest(JoinRequest.this, itemJoinRequests);

                // Binds the Adapter to the ListView
                listview.setAdapter(adapter);

            } catch (NullPointerException e) {
                Log.e(TAG, "No requests retrived");
            }
            // Close the progressdialog
            mProgressDialog.dismiss();
        }
    }
}
