/*
 * Lists people the user can leave feedback on; each row shows a name and a Facebook picture loaded
 * by Picasso. Tapping a row starts ActivityGiveFeedback for a result with request code 1. It
 * passes the row's name, facebookID and myRidesObjectId in a Bundle. The result goes back to the
 * activity given to the constructor, so that activity's onActivityResult receives it.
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

public class AdapterGiveFeedback extends BaseAdapter {

    Context mContext;
    LayoutInflater inflater;
    Activity myActivity;
    private List<ItemGiveFeedback> itemGiveFeedbacks;
    private ArrayList<ItemGiveFeedback> arraylist;

    public AdapterGiveFeedback(Activity activity, List<ItemGiveFeedback> itemGiveFeedbacks) {
        // The base context is used only for inflating rows; the activity itself is kept in
        // myActivity because startActivityForResult needs an Activity.
        mContext = activity.getBaseContext();
        this.itemGiveFeedbacks = itemGiveFeedbacks;
        myActivity = activity;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<>();
        this.arraylist.addAll(itemGiveFeedbacks);
    }

    public class ViewHolder {
        CircleImageView facebookImage;
        TextView name;
    }

    @Override
    public int getCount() {
        return itemGiveFeedbacks.size();
    }

    @Override
    public ItemGiveFeedback getItem(int position) {
        return itemGiveFeedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // A null parent means the row layout's root layout parameters are not applied.
            view = inflater.inflate(R.layout.item_give_feedback, null);
            // Locate the views in item_give_feedback.xml
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.facebookImage = (CircleImageView) view.findViewById(R.id.user_picture);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(itemGiveFeedbacks.get(position).getName());
        // Picasso is asked to load on every bind; loading into an ImageView that already has a
        // pending request replaces that request, so a recycled row ends up with its current
        // person's picture.
        Picasso.with(parent.getContext()).load("https://graph.facebook.com/" + itemGiveFeedbacks
                .get(position).getFacebookId() + "/picture?type=large").into(holder.facebookImage);
        // Capture ListView item click
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send single item click data to ActivityGiveFeedback Class
                Intent intent = new Intent(myActivity, ActivityGiveFeedback.class);
                Bundle mBundle = new Bundle();
                // Read at click time from the live list, so it reflects that list's content when
                // the row is tapped.
                ItemGiveFeedback item = itemGiveFeedbacks.get(position);
                mBundle.putString("name", item.getName());
                mBundle.putString("facebookID", item.getFacebookId());
                mBundle.putString("myRidesObjectId", item.getMyRidesObjectId());
                intent.putExtras(mBundle);
                // Start ActivityGiveFeedback for a result
                myActivity.startActivityForResult(intent, 1);

            }
        });
        return view;
    }
}
