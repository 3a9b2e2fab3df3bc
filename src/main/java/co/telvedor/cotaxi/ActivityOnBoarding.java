/*
 * Decides at launch whether to keep the onboarding layout on screen or go straight to
 * ActivityFirstLogin. It asks for location with request code 105. Then, unless the starting
 * intent's "calledFromSettings" extra is true, it reads the "onboarding_show" flag from the
 * "onboarding_status" preferences, which defaults to true. When that flag is false, it starts the
 * login screen and finishes itself.
 */
package co.telvedor.cotaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ActivityOnBoarding extends FragmentActivity {


    public static final String ONBOARDING_KEY = "onboarding_status";
    public static final String ONBOARDING_SHOW = "onboarding_show";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_layout);
        new Utilities().requestLocation(this, 105);


        try {

            if (!(getIntent().getExtras().getBoolean("calledFromSettings", false)))
                checkIfShowOnBoarding();

        } catch (NullPointerException e) {
            // An intent without extras makes getExtras() return null, and the resulting exception
            // is treated as "not called from settings".
            checkIfShowOnBoarding();
        }


    }

    private void showLogin() {
        Intent mainIntent = new Intent(this, ActivityFirstLogin.class);
        startActivity(mainIntent);
        // Finishing removes this screen from the back stack, so Back from the login screen does
        // not return here.
        this.finish();
    }


    private boolean showOnBoarding() {
        SharedPreferences onboard = getSharedPreferences(ONBOARDING_KEY, Context.MODE_PRIVATE);
        // Defaults to true, so onboarding shows until something stores false under this key.
        return onboard.getBoolean(ONBOARDING_SHOW, true);
    }


    private void checkIfShowOnBoarding() {
        if (!showOnBoarding())
            showLogin();
    }
}
