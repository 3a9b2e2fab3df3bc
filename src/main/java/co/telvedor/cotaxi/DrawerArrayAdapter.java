package co.telvedor.cotaxi;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The drawer's rows, one title each; the checked row shows as activated.
 */
public class DrawerArrayAdapter extends ArrayAdapter<String> {

    public DrawerArrayAdapter(Context context, String[] titles) {
        super(context, android.R.layout.simple_list_item_activated_1, titles);
    }
}
