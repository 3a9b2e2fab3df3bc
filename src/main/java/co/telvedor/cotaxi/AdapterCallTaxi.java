/*
 * Binds a list of ItemCompanyDetails to rows that show a company's name, day price and night
 * price, each with a call button. Tapping the button records a "call_taxi" Parse Analytics event
 * with the company name as its dimension. It then opens the phone dialer with the company's
 * number. ACTION_DIAL only fills in the number; the user still has to place the call.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterCallTaxi extends BaseAdapter {
    private String TAG = "AdapterCallTaxi";
    Context mContext;
    LayoutInflater inflater;
    private List<ItemCompanyDetails> itemCompanyDetails = null;
    private ArrayList<ItemCompanyDetails> arraylist;

    public AdapterCallTaxi(Context context, List<ItemCompanyDetails> itemCompanyDetails) {
        mContext = context;
        // The adapter keeps the caller's list itself, and getCount and getView read from it, so
        // later changes to that list show once the ListView redraws.
        this.itemCompanyDetails = itemCompanyDetails;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ItemCompanyDetails>();
        this.arraylist.addAll(itemCompanyDetails);
    }

    /**
     * Caches the row's child views; it is stored as the view's tag so a recycled row skips the
     * findViewById lookups.
     */
    public class ViewHolder {
        TextView name;
        TextView price_day;
        TextView price_night;
        ImageView call_taxi;
    }

    @Override
    public int getCount() {
        return itemCompanyDetails.size();
    }

    @Override
    public ItemCompanyDetails getItem(int position) {
        return itemCompanyDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable if the list's order changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A null view means there is no recycled row to reuse, so a new one is inflated and its
        // holder is built.
        if (view == null) {
            holder = new ViewHolder();
            // Inflating with a null parent drops the layout parameters declared on the row
            // layout's root.
            view = inflater.inflate(R.layout.item_call_taxi, null);

            holder.name = (TextView) view.findViewById(R.id.name);
            holder.price_day = (TextView) view.findViewById(R.id.price_day);
            holder.price_night = (TextView) view.findViewById(R.id.price_night);
            holder.call_taxi = (ImageView) view.findViewById(R.id.call_taxi_button);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.name.setText(itemCompanyDetails.get(position).getName());
        holder.price_day.setText(itemCompanyDetails.get(position).getPrice_day());
        holder.price_night.setText(itemCompanyDetails.get(position).getPrice_night());

        // Listen for clicks.
        holder.call_taxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Parse analytics
                Map<String, String> dimensions = new HashMap<>();
                dimensions.put("name", itemCompanyDetails.get(position).getName());
                ParseAnalytics.trackEvent("call_taxi", dimensions);
                // For example, a phone number of 555 gives the URI "tel:555".
                String number = "tel:" + itemCompanyDetails.get(position).getPhone_number();
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                mContext.startActivity(dialIntent);

            }
        });

        return view;
    }

}
