/*
 * Fills a list with ride requests, one row per item of the list given to the constructor, showing
 * requester name, picture, departure, arrival, seat count and time. Rows are inflated once and
 * their views cached in a ViewHolder stored as the view tag, and each bind refreshes every field
 * from itemRequests at that position. Tapping a row copies the request's fields into a Bundle and
 * starts JoinRequest through the owning activity with request code 1, so the result returns to
 * that activity's onActivityResult.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterRequestList extends BaseAdapter {

    // Declare Variables
    Context mContext;
    LayoutInflater inflater;
    /**
     * Read directly on every call, so the adapter follows later edits to the caller's list after
     * notifyDataSetChanged.
     */
    private List<ItemRequest> itemRequests;
    private ArrayList<ItemRequest> arraylist;
    Activity  myActivity;
    String facebookID = null;

    /**
     * The base context serves only the inflater; JoinRequest is started through the Activity
     * itself because startActivityForResult belongs to Activity.
     */
    public AdapterRequestList(Activity activity, List<ItemRequest> itemRequests) {
        mContext = activity.getBaseContext();
        this.itemRequests = itemRequests;
        myActivity = activity;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ItemRequest>();
        this.arraylist.addAll(itemRequests);
    }

    public class ViewHolder {
        TextView name;
        TextView departure;
        TextView arrival;
        TextView passengers_needed;
        TextView time;
        CircleImageView facebookImage;
    }

    @Override
    public int getCount() {
        return itemRequests.size();
    }

    @Override
    public ItemRequest getItem(int position) {
        return itemRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids shift when requests are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_requests, null);
            // Locate the views in item_requests.xml
            holder.name = (TextView) view.findViewById(R.id.user_name);
            holder.facebookImage = (CircleImageView) view.findViewById(R.id.user_picture);
            holder.departure = (TextView) view.findViewById(R.id.departure);
            holder.arrival = (TextView) view.findViewById(R.id.arrival);
            // Filled on each bind with seats taken over passengers needed, so 2 taken of 4 needed
            // reads "2 / 4".
            holder.passengers_needed = (TextView) view.findViewById(R.id.passengersNeeded);
            holder.time = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Load Username
        holder.name.setText(itemRequests.get(position).getName());

        // Load departure and arrival
        holder.departure.setText(itemRequests.get(position).getDeparture());
        holder.arrival.setText(itemRequests.get(position).getArrival());
        // Load passengers seats and seats taken
        holder.passengers_needed.setText(itemRequests.get(position).getSeatsTaken() + " / " + itemRequests.get(position).getPassengersNeeded());
        // Load time
        holder.time.setText(itemRequests.get(position).getTime());
        // Load facebook picture
        Picasso.with(parent.getContext()).load("https://graph.facebook.com/" + itemRequests.get(position).getFacebookID() + "/picture?type=large").into(holder.facebookImage);
        // Listen for ListView Item @ Position
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is fetched from the live list at click time, using the position
                // captured when this row was last bound.
                Intent intent = new Intent(myActivity, JoinRequest.class);
                Bundle mBundle = new Bundle();
                ItemRequest request = itemRequests.get(position);

                // RequestObjectId carries the stored object's id; the other keys copy the
                // displayed fields, and JoinRequest must read them under these exact names.
                mBundle.putString("RequestObjectId", request.getRequest_parse_id());
                mBundle.putString("name", request.getName());
                mBundle.putString("departure", request.getDeparture());
                mBundle.putString("arrival", request.getArrival());
                mBundle.putInt("passengers_needed", request.getPassengersNeeded());
                mBundle.putInt("seats_taken", request.getSeatsTaken());
                mBundle.putString("time", request.getTime());
                mBundle.putString("facebookID",request.getFacebookID());
                mBundle.putString("description", request.getDescription());
                intent.putExtras(mBundle);
                // Request code 1 lets the activity's onActivityResult tell this result apart from
                // others.
                myActivity.startActivityForResult(intent,1);
            }
        });
        return view;
    }
}
