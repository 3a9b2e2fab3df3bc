package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Query;

/**
 * Binds each ItemChat to a row showing "author: " followed by the message.
 */
public class ChatListAdapter extends FirebaseListAdapter<ItemChat> {
    /**
     * Static, so every ChatListAdapter shares one value and the latest constructor call sets it
     * for all of them.
     */
    private static String mUserId;
    int sent_layout, received_layout;

    public ChatListAdapter(Query ref, Activity activity, int layout, String userId) {
        super(ref, ItemChat.class, layout, activity, userId);
        mUserId = userId;
    }

    /**
     * Bind an instance of the <code>ItemChat</code> class to our view. This method is called by <code>FirebaseListAdapter</code>
     * when there is a data change, and we are given an instance of a View that corresponds to the layout that we passed
     * to the constructor, as well as a single <code>ItemChat</code> instance that represents the current data to bind.
     *
     * @param view        A view instance corresponding to the layout we passed to the constructor.
     * @param chat An instance representing the current state of a chat mesage
     */

    @Override
    protected void populateView(View view, ItemChat chat) {
        // Map an ItemChat object to an entry in our listview
        String author = chat.getAuthor();
        TextView authorText = (TextView) view.findViewById(R.id.author);
        // The suffix separates the author from the message, for example author "driver" becomes
        // "driver: ".
        authorText.setText(author + ": ");
        setAuthorColor(view, author, view.getResources(), mUserId != null && mUserId.equals(chat.getUserId()));

        // Set their text
        ((TextView) view.findViewById(R.id.message)).setText(chat.getMessage());
    }

    /** helper method. sets the author color depending on whether the message was received */
    public static void setAuthorColor(View view, String author, Resources resources, boolean isOwnMessage) {
        // The current user's own messages get turquoise and everyone else's get yellow.
        TextView authorText = (TextView) view.findViewById(R.id.author);
        if(isOwnMessage) {authorText.setTextColor(resources.getColor(R.color.cotaxi_turqoise));}
        else{authorText.setTextColor(resources.getColor(R.color.cotaxi_yellow));}
    }
}
