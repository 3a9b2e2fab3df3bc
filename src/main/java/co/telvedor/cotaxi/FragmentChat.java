package co.telvedor.cotaxi;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

/** Simple chat client for Android. */
public class FragmentChat extends ListFragment {

    private static final String TAG = "Firebase_CHAT";

    /**
     * Stays null until initializeChat runs, and onStart and sendMessage both use it, so
     * initializeChat must be called before the fragment starts.
     */
    public Firebase mFirebaseRef;
    private ValueEventListener mConnectedListener;
    private ChatListAdapter mChatListAdapter;

    /**
     * Kept whole because parse_push_notifications reads more keys from it after initialization.
     */
    private Bundle bundleInitialization;
    private String requestId;
    private String userId;
    private String mUsername;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook ID of the current user identifies our own messages
        userId = ParseUser.getCurrentUser().getString("facebookID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_chat, container, false);
        setHasOptionsMenu(true);

        // Setup our input methods. Enter key on the keyboard or pushing the send button
        EditText inputText = (EditText) view.findViewById(R.id.messageInput);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the key-down of the Enter key sends, so the key-up that follows does not
                // send the message a second time.
                if (actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    sendMessage();
                }
                // Returning true consumes every editor action, not only the ones that send.
                return true;
            }
        });

        view.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        final ListView listView = getListView();
        getListView().setDivider(null);
        getListView().setDividerHeight(20);
        // Tell our list adapter that we only want 50 messages at a time
        Log.d(TAG, "User id in firebase is " + userId);
        // A new adapter is built on every start because onStop cleans up the previous one.
        mChatListAdapter = new ChatListAdapter(mFirebaseRef.limit(50), getActivity(), R.layout.sent_chat, userId);
        listView.setAdapter(mChatListAdapter);
        mChatListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Keeps the newest message in view whenever the data changes.
                listView.setSelection(mChatListAdapter.getCount() - 1);
            }
        });

        // Finally, a little indication of connection status
        mConnectedListener = mFirebaseRef.getRoot().child(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = (Boolean) dataSnapshot.getValue();
                if (connected) {
                    Log.d(TAG, "Connected to Firebase");
                } else {
                    Log.d(TAG, "Disconnected from Firebase");
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // No-op
            }
        });

        ListView lv = getListView();
        View emptyText = view.findViewById (android.R.id.empty);
        lv.setEmptyView(emptyText);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Fires on every scroll state change, including the start of a scroll, so the
                // keyboard never covers the list while reading.
                Utilities.hideSoftKeyboard(getActivity());
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //No needed
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Each onStart adds a new listener and adapter, so without this removal and cleanup they
        // would pile up across start/stop cycles.
        mFirebaseRef.getRoot().child(".info/connected").removeEventListener(mConnectedListener);
        mChatListAdapter.cleanup();
    }

    /**
     * The room path is "chat" followed by the request id, e.g. id "abc" gives child "chatabc". A
     * missing key makes getString return null, which concatenates to "chatnull".
     */
    public void initializeChat(Bundle bundle) {
        bundleInitialization = bundle;
        requestId =  bundleInitialization.getString("request_object_id");
        mUsername = bundleInitialization.getString("first_name");
        mFirebaseRef = new Firebase(getString(R.string.firebase_url)).child("chat" + requestId);
    }

    private void sendMessage() {
        EditText inputText = (EditText) view.findViewById(R.id.messageInput);
        final String input = inputText.getText().toString();
        // Empty input does nothing: no message is written and no push is sent.
        if (!input.equals("")) {
            ParseAnalytics.trackEvent("button_send_chat_message");
            // Create our 'model', a Chat object
            ItemChat chat = new ItemChat(input, mUsername, userId);
            // Create a new, auto-generated child of that chat location, and save our chat data there
            mFirebaseRef.push().setValue(chat);
            inputText.setText("");

            // Send push notification to all other users in this chat
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("MyRides");
            query.whereEqualTo("Request", ParseObject.createWithoutData("Requests", requestId));
            // The MyRides rows of this request are fetched in the background.
            // Each row whose joined user is not the sender gets one push, so a user listed in two
            // rows is notified twice.
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> list, ParseException e) {
                    if (e != null) {
                        // By this point the message is already in Firebase, so a Parse failure
                        // only skips the notifications.
                        e.printStackTrace();
                        return;
                    }
                    myRides = list;
                    for (ParseObject item_myRides : myRides) {
                        if (!item_myRides.getParseUser("Joined").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                            parse_push_notifications(item_myRides.getParseUser("Joined").getObjectId(), ParseUser.getCurrentUser().getString("first_name") + ": " + input);
                        }
                    }
                }
            });
        }
    }

    List<ParseObject> myRides;

    /**
     * Push payload for the "join_request" cloud function. Ride details come from the bundle given
     * to initializeChat. A missing "passengers_needed" key reads as 0 through getInt. It runs from
     * a query callback, possibly after the fragment has left its activity, so it reads the
     * strings through the view.
     */
    private void parse_push_notifications(String toUser, String push_message) {

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("param_tag", view.getResources().getString(R.string.chat_tag));
        params.put("param_user", toUser);
        params.put("param_text", push_message);
        params.put("param_title", view.getResources().getString(R.string.new_chat_message));
        params.put("param_request_object_id", bundleInitialization.getString("RequestObjectId"));
        params.put("param_name", bundleInitialization.getString("name"));
        params.put("param_departure", bundleInitialization.getString("departure"));
        params.put("param_arrival", bundleInitialization.getString("arrival"));
        params.put("param_passengers_needed", bundleInitialization.getInt("passengers_needed"));
        params.put("param_facebookID", bundleInitialization.getString("facebookID"));
        params.put("param_description", bundleInitialization.getString("description"));

        // Runs in the background. The response value is ignored, and failures are only logged.
        ParseCloud.callFunctionInBackground("join_request", params, new FunctionCallback<Float>() {
            @Override
            public void done(Float response, ParseException e) {
                if (e != null) {
                    Log.d(TAG, "push notification ERROR: " + e.toString());
                }
            }
        });
    }

}
