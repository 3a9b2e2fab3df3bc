package co.telvedor.cotaxi;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

/**
 * Suggests places for the typed text, from Utilities.autocomplete. Each row shows a Place by its
 * name.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> implements Filterable {

    private ArrayList<Place> resultList = new ArrayList<>();

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Place getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // Runs on the filter's worker thread, so the network call is allowed here.
                    ArrayList<Place> places = Utilities.autocomplete(constraint.toString());
                    if (places != null) {
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    resultList = (ArrayList<Place>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
