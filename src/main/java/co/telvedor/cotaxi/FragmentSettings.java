package co.telvedor.cotaxi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseAnalytics;

/**
 * Settings screen (drawer position 6): shows the onboarding tutorial again, or the about screen.
 */
public class FragmentSettings extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        view.findViewById(R.id.tutorial_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseAnalytics.trackEvent("button_settings_tutorial");
                // calledFromSettings makes ActivityOnBoarding show the slides even though they
                // were seen.
                Intent intent = new Intent(getActivity(), ActivityOnBoarding.class);
                intent.putExtra("calledFromSettings", true);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.about_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseAnalytics.trackEvent("button_settings_about");
                startActivity(new Intent(getActivity(), ActivityAbout.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The back key returns to the first menu item, as on the other drawer screens.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) getActivity()).selectItem(0);
                    return true;
                }
                return false;
            }
        });
    }
}
