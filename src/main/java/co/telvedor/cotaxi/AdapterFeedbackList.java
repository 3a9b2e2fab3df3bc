/*
 * Lists ItemFeedback entries; each row shows the feedback text and the sender's profile picture.
 * The text is set at once. The picture needs a background Parse query for the sender's _User
 * record. When that query returns, Picasso loads the Facebook Graph picture built from the
 * record's "facebookID" into the row's circular image. Each holder stores the position it
 * currently shows, so a late answer meant for a recycled row is dropped.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterFeedbackList extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    private List<ItemFeedback> itemFeedbacks = null;
    private ArrayList<ItemFeedback> arraylist;
    private String TAG = "AdapterFeedbackList";

    public AdapterFeedbackList(Context context, List<ItemFeedback> itemFeedbacks) {
        mContext = context;
        // The adapter reads the caller's list directly, so later changes to it show on the next
        // redraw.
        this.itemFeedbacks = itemFeedbacks;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ItemFeedback>();
        this.arraylist.addAll(itemFeedbacks);
    }

    public class ViewHolder {

        CircleImageView sentFrom_profile_image;
        TextView feedback_text;
        // The entry the row shows now
        int position;

    }

    @Override
    public int getCount() {
        return itemFeedbacks.size();
    }

    @Override
    public ItemFeedback getItem(int position) {
        return itemFeedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // A null parent means the row layout's root layout parameters are not applied.
            view = inflater.inflate(R.layout.adapter_feedbacks, null);

            holder.feedback_text = (TextView) view.findViewById(R.id.feedback_text);
            holder.sentFrom_profile_image = (CircleImageView) view.findViewById(R.id.sentFrom_profile_image);



            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.feedback_text.setText(itemFeedbacks.get(position).getFeedbackText());
        // Set before the query starts, so the callback compares against the row's most recent
        // binding.
        holder.position = position;


        // Run a query to get the sender's user record
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");


        // Fetch the sender by objectID and show their Facebook picture
        query.getInBackground(itemFeedbacks.get(position).getSentFrom().getObjectId(), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                // A row reused meanwhile for another entry takes that entry's picture instead.
                if (holder.position != position) return;
                if (e == null) {
                    // Uses the parent's context for Picasso and the toast, since the callback runs
                    // after getView has returned.
                    Picasso.with(parent.getContext())
                            .load("https://graph.facebook.com/" + object.getString("facebookID") + "/picture?type=large")
                            .into(holder.sentFrom_profile_image);



                } else {
                    // Reached only for a row that still shows this entry; errors for recycled rows
                    // return silently at the position check.
                    Toast.makeText(parent.getContext(), "Something went wrong " + itemFeedbacks.get(position).getSentFrom().getObjectId(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

}
