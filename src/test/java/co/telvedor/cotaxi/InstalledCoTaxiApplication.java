package co.telvedor.cotaxi;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as installed on the test device: the manifest's permissions are granted at install,
 * before the app's own start runs (Parse checks ACCESS_NETWORK_STATE when it initialises).
 */
public class InstalledCoTaxiApplication extends CoTaxiApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }
}
