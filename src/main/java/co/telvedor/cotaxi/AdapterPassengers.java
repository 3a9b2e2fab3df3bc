/*
 * Supplies a list widget with one round profile picture per passenger, read live from the list
 * passed to the constructor. getView inflates a row once per recycled view and caches its image
 * view in a ViewHolder tag. On each bind it loads that passenger's Facebook picture through
 * Picasso and attaches a click handler. A click opens UserProfile for the passenger's user object
 * when Utilities.isOnline reports a connection, and otherwise shows the no-network toast.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterPassengers extends BaseAdapter {

    private String TAG = "AdapterPassengers";
    // Declare Variables
    Context mContext;
    LayoutInflater inflater;
    /**
     * Held by reference, not copied, so getCount and getItem follow changes the caller makes to
     * this list once the adapter is told the data changed.
     */
    private List<ItemPassenger> itemPassengers = null;
    private ArrayList<ItemPassenger> arraylist;

    public AdapterPassengers(Context context,
                               List<ItemPassenger > itemPassengers) {
        mContext = context;
        this.itemPassengers = itemPassengers;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ItemPassenger>();
        this.arraylist.addAll(itemPassengers);
    }

    public class ViewHolder {
        CircleImageView passenger_picture;
    }

    @Override
    public int getCount() {
        return itemPassengers.size();
    }

    @Override
    public ItemPassenger getItem(int position) {
        return itemPassengers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift when passengers are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.adapter_passengers, null);
            // Locate the picture view in adapter_passengers.xml
            holder.passenger_picture = (CircleImageView) view.findViewById(R.id.passenger_picture);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder from setTag, so the findViewById lookup is
            // skipped.
            holder = (ViewHolder) view.getTag();
        }
        // Load passenger picture from Facebook
        Log.d(TAG, "Load picture " + itemPassengers.get(position).getFacebookID());
        Log.d(TAG, "Load picture position " + position);
        Picasso.with(parent.getContext()).load("https://graph.facebook.com/" + itemPassengers.get(position).getFacebookID() + "/picture?type=large").into(holder.passenger_picture);

        // The listener is replaced on every bind so the captured position always matches the
        // passenger now shown in this recycled row.
        holder.passenger_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utilities.isOnline(mContext)) {
                    Intent intent = new Intent(mContext, UserProfile.class);
                    intent.putExtra("ObjectClass", "User");
                    intent.putExtra("ObjectId", itemPassengers.get(position).getUserObjectId());
                    // mContext may be a non-Activity context, and Android requires this flag to
                    // start an activity from one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.no_network),Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }
}
