/*
 * Shows one user's profile: a header with name, picture and counts of likes, dislikes and
 * feedback, and a list of feedback entries below it. onCreate reads ObjectId and ObjectClass from
 * the launching Intent and passes the id to getParseUser, which finds the user either through a
 * Requests row's CreatedBy pointer or directly by user id. Once parseUser is set,
 * updateViewsWithInfo fills the name and picture, and FeedbackList runs three blocking Parse
 * queries on a background thread, then writes the counts and the list adapter. The progress dialog
 * field is shared by FeedbackList and onDestroy.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserProfile extends Activity {
    private String TAG = "UserProfile";

    // Profile header data
    private CircleImageView profile_image;
    private TextView profile_name;
    private TextView textView_nr_likes;
    private TextView textView_nr_dislikes;
    private TextView textView_nr_feedbacks;

    private String ObjectId;
    private String ObjectClass;

    /**
     * Reused as the result list of each of the three queries in turn; only the latest result is
     * held.
     */
    List<ParseObject> ob;
    private ParseUser parseUser;
    /**
     * Filled in doInBackground and handed to the adapter in onPostExecute.
     */
    private List<ItemFeedback> itemFeedbacks = null;
    ListView listview;
    /**
     * Added to the list once and then only shown or hidden, depending on whether any feedback
     * arrived.
     */
    ViewGroup footer;
    AdapterFeedbackList adapter;

    /**
     * Created and shown in onPreExecute, and closed by onPostExecute or onDestroy, whichever comes
     * first.
     */
    ProgressDialog mProgressDialog;

    /**
     * Incremented only by FeedbackList and start at zero for each Activity instance.
     */
    private int nr_likes=0;
    private int nr_dislikes=0;
    private int nr_feedbacks=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.fragment_profile);

        // set home as Up enabled
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // get reference to listView object in the main activity view
        listview = (ListView) findViewById(R.id.list);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the list as parent only for layout parameters, then attached by
        // addHeaderView; passing false there makes the header not selectable.
        ViewGroup header = (ViewGroup) inflater.inflate(R.layout.header_profile, listview, false);
        listview.addHeaderView(header, null, false);

        // Hidden until onPostExecute finds no feedback rows.
        footer = (ViewGroup) inflater.inflate(R.layout.no_feedback, listview, false);
        footer.setVisibility(View.GONE);
        listview.addFooterView(footer, null, false);

        // get the views from the xml layout file
        profile_image = (CircleImageView)header.findViewById(R.id.profile_image);
        profile_name = (TextView) header.findViewById(R.id.profile_name);
        textView_nr_likes = (TextView)header.findViewById(R.id.nr_likes);
        textView_nr_dislikes = (TextView)header.findViewById(R.id.nr_dislikes);
        textView_nr_feedbacks = (TextView) header.findViewById(R.id.nr_feedbacks);


        Intent intent = getIntent();
        // The meaning of ObjectId depends on ObjectClass: it is either a Requests object id or a
        // user object id.
        ObjectId = intent.getStringExtra("ObjectId");
        ObjectClass = intent.getStringExtra("ObjectClass");

        // Starts the whole asynchronous load chain; nothing else in this screen fetches data.
        getParseUser(ObjectId);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running leaves no dialog behind this screen; its end then finds it closed.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    private void updateViewsWithInfo(String objectId) {

        // _User is the Parse class that stores users, so this fetches the full user row by its id.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");

        // Retrieve the object by id
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // Show the user's name and Facebook profile picture
                    profile_name.setText(object.getString("first_name") + " " + object.getString("last_name"));
                    // The picture URL is built from the stored facebookID with type=large, and
                    // Picasso loads it into the round image view without blocking.
                    Picasso.with(getBaseContext()).load("https://graph.facebook.com/" + object.getString("facebookID") + "/picture?type=large").
                            into(profile_image);
                } else {
                    // On failure the name and picture keep their layout defaults.
                    Log.d(TAG, "Parse ERROR" + e.toString());
                }
            }
        });
    }

    private void getParseUser(String objectId) {



        // Only the values Requests and User start a load; any other value leaves the header and
        // list unfilled.
        if (ObjectClass.equals("Requests")) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Requests");
            query.getInBackground(objectId, new GetCallback<ParseObject>() {

                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        // Initialize ParseUser
                        parseUser = parseObject.getParseUser("CreatedBy");

                        // Update views with relevant info.
                        updateViewsWithInfo(parseUser.getObjectId());

                        // Load all the feedback and all types on likes and dislikes
                        new FeedbackList().execute();

                    } else {
                        Log.d(TAG," Error loading user from requests class " + e.toString());
                    }
                }

            });
        }


        else if (ObjectClass.equals("User")) {

            // The same id is given both as a constraint and to getInBackground, which fetches by
            // id.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", objectId);
            query.getInBackground(objectId, new GetCallback<ParseUser>() {

                public void done(ParseUser user, ParseException e) {
                    if (e == null) {
                        // Initialize ParseUser
                        parseUser = user;

                        // Update views with relevant info.
                        updateViewsWithInfo(parseUser.getObjectId());

                        // Load all the feedback and all types on likes and dislikes
                        new FeedbackList().execute();

                    } else {
                        Log.d(TAG," Error loading user from requests class " + e.toString());
                    }
                }

            });
        }

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The action-bar Up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                // Items other than Up are left to the superclass.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * onPreExecute shows the dialog, doInBackground makes blocking find calls, and onPostExecute
     * writes the views. parseUser must already be set before execute, since every query matches on
     * it.
     */
    private class FeedbackList extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(UserProfile.this);
            mProgressDialog.setTitle(getResources().getString(R.string.loading_profile_dialog));
            mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
            mProgressDialog.setIndeterminate(false);
            // Touching outside the dialog does not close it.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Locate the class Like in Parse
                ParseQuery<ParseObject> query_likes = new ParseQuery<ParseObject>(
                        "Like");
                // Matches rows whose SentTo pointer equals this user.
                query_likes.whereEqualTo("SentTo", parseUser);
                ob = query_likes.find();

                // Adds one per returned row, so with 3 matching Like rows nr_likes ends at 3.
                for (ParseObject object : ob) {
                    try {
                        nr_likes++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Log.d(TAG, "PARSE nr_likes " + nr_likes);

                // Locate the class Dislike in Parse
                ParseQuery<ParseObject> query_dislikes = new ParseQuery<ParseObject>(
                        "Dislike");
                query_dislikes.whereEqualTo("SentTo", parseUser);
                // Replaces the Like results in ob with the Dislike results.
                ob = query_dislikes.find();

                for (ParseObject object : ob) {
                    try {
                        nr_dislikes++;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                Log.d(TAG, "PARSE nr_dislikes " + nr_dislikes);

                // A fresh list per run, created only after both count queries succeed.
                itemFeedbacks = new ArrayList<>();


                // Locate the class Feedback in Parse
                ParseQuery<ParseObject> query_feedback = new ParseQuery<ParseObject>(
                        "Feedback");

                query_feedback.whereEqualTo("SentTo", parseUser);



                ob = query_feedback.find();

                // Each Feedback row becomes one ItemFeedback. nr_feedbacks rises only after the
                // add, so it matches the list size even when one row throws.
                for (ParseObject item: ob){
                    try {

                        ItemFeedback itemFeedback = new ItemFeedback();
                        itemFeedback.setSentFrom(item.getParseUser("SentFrom"));
                        itemFeedback.setSentTo(item.getParseUser("SentTo"));
                        itemFeedback.setFeedbackText(item.getString("feedback_text"));


                        Log.d(TAG, "Feedback: " + item.getParseUser("SentFrom") + " " + item.getParseUser("SentTo") + " " + item.getString("feedback_text"));


                        itemFeedbacks.add(itemFeedback);

                        nr_feedbacks++;

                    }
                    catch (Exception ex){ex.printStackTrace();}
                }

                Log.d(TAG, "PARSE nr_feedbacks " + nr_feedbacks);


            } catch (ParseException e) {
                // A ParseException from any query skips the queries after it; the counters keep
                // what was counted before it.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // Views may only be touched on the UI thread
                textView_nr_likes.setText(String.valueOf(nr_likes));
                textView_nr_dislikes.setText(String.valueOf(nr_dislikes));
                textView_nr_feedbacks.setText(String.valueOf(nr_feedbacks));
                // Built from the list gathered in doInBackground.
                adapter  = new AdapterFeedbackList(getBaseContext(), itemFeedbacks);
                listview.setAdapter(adapter);

                // With a header and footer present, ListView wraps the adapter, and the wrapper
                // reports empty when the wrapped adapter has no rows. For example, zero Feedback
                // rows shows the no-feedback footer.
                if (listview.getAdapter().isEmpty())
                    footer.setVisibility(View.VISIBLE);
                else footer.setVisibility(View.GONE);

                // Closed only after all views above are filled.
                mProgressDialog.dismiss();
            }

            // No requests retrived
            catch (NullPointerException e){
                Log.e(TAG, "No requests retrived");
            }
        }
    }

}
