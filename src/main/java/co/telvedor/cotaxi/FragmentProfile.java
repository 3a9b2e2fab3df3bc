package co.telvedor.cotaxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Has three outcomes: offline shows a retry view, logged out shows a login prompt over an empty
 * profile layout, and logged in loads the header and feedback list.
 */
public class FragmentProfile extends Fragment {

    private String TAG = "FragmentProfile";
    ProgressDialog mProgressDialog;

    View view;
    ListView listview;
    AdapterFeedbackList adapter;
    ParseUser currentUser;
    List<ParseObject> ob;
    private List<ItemFeedback> itemFeedbacks = null;

    private TextView profile_name, textView_nr_likes, textView_nr_dislikes, textView_nr_feedbacks;
    private CircleImageView profile_image;
    private int nr_likes = 0, nr_dislikes = 0, nr_feedbacks = 0;
    private boolean hasLoginActivitybeenCalled = false;

    /*
    * This stands for the fragments that
    * controls anything related to the
    * user's profile
    */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Check if the user has a network connection
        if (!Utilities.isOnline(getActivity())) {
            // The profile layout is dropped. Tapping the offline view pushes a fresh
            // FragmentProfile, so the online check runs again, and Back returns here.
            view = inflater.inflate(R.layout.no_network, container, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, new FragmentProfile())
                            .addToBackStack(null).commit();
                }
            });
            // Check if user is logged in
        } else if(!Utilities.isFacebookLoggedIn()) {
            //ask to log in
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.ask_to_login_title))
                    .setMessage(getResources().getString(R.string.ask_to_login_text_create_request))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the logged-in branch starts FeedbackList, so nothing is
                            // downloaded while this dialog is up.
                            Intent intent = new Intent(getActivity(), ActivityLogin.class);
                            hasLoginActivitybeenCalled = true;
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) getActivity()).selectItem(0);
                        }
                    })
                    .setIcon(R.drawable.ic_action_color_cotaxi)
                    .show();

        } else {

            listview = (ListView) view.findViewById(R.id.list);
            // Inflate the header layout
            LayoutInflater inflater_header = getLayoutInflater(savedInstanceState);
            // The list is passed as parent only for layout params. The header is added
            // unselectable, and it shifts item positions by one.
            ViewGroup header = (ViewGroup) inflater_header.inflate(
                    R.layout.header_profile, listview, false);
            // Add the header layout to your listview
            listview.addHeaderView(header,null,false);

            // Views on profile page
            //image prof
            profile_image = (CircleImageView) header.findViewById(R.id.profile_image);
            // name user
            profile_name = (TextView) header.findViewById(R.id.profile_name);

            // number likes
            textView_nr_likes = (TextView) header.findViewById(R.id.nr_likes);
            // number dislikes
            textView_nr_dislikes = (TextView) header.findViewById(R.id.nr_dislikes);
            // number feedbacks
            textView_nr_feedbacks = (TextView) header.findViewById(R.id.nr_feedbacks);

            currentUser = ParseUser.getCurrentUser();
            // With no Parse user, the name and photo stay empty.
            if ( currentUser != null ) {
                updateViewsWithInfo(currentUser.getObjectId());
            }
            // Download likes, dislikes and feedback from Parse
            new FeedbackList().execute();
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // After the login screen, a successful login opens the profile again. The flag is cleared
        // whether or not login succeeded.
        if (hasLoginActivitybeenCalled) {
            if (Utilities.isFacebookLoggedIn()) {
                ((MainActivity) getActivity()).selectItem(1);
            }

            hasLoginActivitybeenCalled = false;
        }
    }

    // Update views with data from Parse class User
    private void updateViewsWithInfo(final String objectId) {
        // "_User" is the Parse class that stores ParseUser rows.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // A missing name field prints as the text "null".
                    profile_name.setText(object.getString("first_name") + " " + object.getString("last_name"));
                    // The photo is the large Facebook Graph profile picture for the stored
                    // facebookID.
                    // The view's own context, since the fragment may have left its activity by now
                    Picasso.with(profile_image.getContext())
                            .load("https://graph.facebook.com/" + object.getString("facebookID") + "/picture?type=large")
                            .into(profile_image);
                } else {
                    // the returned object is null on error, log the requested id instead
                    Log.d("Parse ERROR", e + " " + objectId);
                }
            }
        });
    }

    /*
    * Get the feedback items and populate
    * the list with the data
    */
    private class FeedbackList extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Create a progressdialog
            mProgressDialog = new ProgressDialog(getActivity());
            // Set progressdialog title
            mProgressDialog.setTitle(getResources().getString(R.string.loading_profile_dialog));
            // Set progressdialog message
            mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
            mProgressDialog.setIndeterminate(false);
            // Show progressdialog
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            itemFeedbacks = new ArrayList<>();
            try {
                // find() blocks, so it runs only in doInBackground. ob is reused by all three
                // queries.
                ParseQuery<ParseObject> likeQuery = new ParseQuery<>("Like");
                likeQuery.whereEqualTo("SentTo", currentUser);
                ob = likeQuery.find();
                for (ParseObject likesobject : ob) {
                    try {
                        // The like count is simply the number of Like rows sent to this user.
                        nr_likes++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ParseQuery<ParseObject> dislikeQuery = new ParseQuery<>("Dislike");
                dislikeQuery.whereEqualTo("SentTo", currentUser);
                ob = dislikeQuery.find();
                for (ParseObject dislikesobject : ob) {
                    try {
                        // The dislike count is the number of Dislike rows, counted the same way.
                        nr_dislikes++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ParseQuery<ParseObject> feedbackQuery = new ParseQuery<>("Feedback");
                feedbackQuery.whereEqualTo("SentTo", currentUser);
                ob = feedbackQuery.find();
                for (ParseObject feedbackobject : ob) {
                    try {
                        ItemFeedback itemfeed = new ItemFeedback();
                        Log.d(TAG, feedbackobject.getString("feedback_text"));
                        // Empty text still adds a row showing the no_feedback text, with no sender
                        // or receiver set. Missing text throws, and the inner catch drops that row
                        // without counting it.
                        if (!feedbackobject.getString("feedback_text").isEmpty()) {
                            itemfeed.setSentFrom(feedbackobject.getParseUser("SentFrom"));
                            itemfeed.setSentTo(feedbackobject.getParseUser("SentTo"));
                            itemfeed.setFeedbackText(feedbackobject.getString("feedback_text"));
                        } else {
                            itemfeed.setFeedbackText(getResources().getString(R.string.no_feedback));
                        }
                        // The row is added before counting, so nr_feedbacks matches the list size.
                        itemFeedbacks.add(itemfeed);
                        // adding feedback numbers
                        nr_feedbacks++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (ParseException e) {
                // A failed query skips the ones after it. The counts reached so far still show,
                // because onPostExecute runs anyway.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Views may only be touched on the UI thread
            //adding likes numbers
            textView_nr_likes.setText(String.valueOf(nr_likes));
            //adding dislikes numbers
            textView_nr_dislikes.setText(String.valueOf(nr_dislikes));
            textView_nr_feedbacks.setText(String.valueOf(nr_feedbacks));
            // pass results to listview
            adapter = new AdapterFeedbackList(listview.getContext(), itemFeedbacks);
            // The dialog is dismissed only after the list has its adapter.
            listview.setAdapter(adapter);
            // Close the progressdialog
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running leaves no dialog behind this view; its end then finds it closed.
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /*
    * Catch back button when the user presses it
    */
    @Override
    public void onResume() {
        super.onResume();
        // The root view must hold focus to receive the Back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acting only on ACTION_UP handles one press once. Returning true consumes it, so
                // Back goes to the first drawer item instead of leaving.
                if( event.getAction() == KeyEvent.ACTION_UP  && keyCode == KeyEvent.KEYCODE_BACK ) {
                    // handle back button's click listener
                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }

}
