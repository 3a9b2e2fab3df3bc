/*
 * Builds the home screen from fragment_home and wires its three RelativeLayout buttons. Each click
 * passes a fixed index to the hosting MainActivity's selectItem and then records a Parse Analytics
 * event, so the activity, not this fragment, performs the screen change.
 */
package co.telvedor.cotaxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

/*
 * Fragment managing the behaviors, interactions and presentation of the home screen.
 * The content of this fragment is mostly in fragment_home.xml.
 */

public class FragmentHome extends Fragment {

    /**
     * The framework re-creates fragments through a public no-argument constructor, so no state may
     * be passed in here.
     */
    public FragmentHome() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        RelativeLayout create_request_button = (RelativeLayout) view.findViewById(R.id.create_request_button);
        // The host is cast to MainActivity, so a click throws ClassCastException under any other
        // activity. The screen switch is requested before the event is tracked.
        create_request_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectItem(2);
                // Only this event carries a dimension, which records that the click came from the
                // home screen.
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("called_from", "Home screen");
                ParseAnalytics.trackEvent("button_show_create_request", dimensions);
            }
        });

        RelativeLayout request_list_button = (RelativeLayout) view.findViewById(R.id.request_list_button);
        request_list_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectItem(3);
                ParseAnalytics.trackEvent("button_list_request");
            }
        });

        RelativeLayout call_taxi_button = (RelativeLayout) view.findViewById(R.id.call_taxi_button);
        call_taxi_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).selectItem(5);
                ParseAnalytics.trackEvent("button_call_taxi");
            }
        });

        setHasOptionsMenu(true);
        return view;
    }
}
