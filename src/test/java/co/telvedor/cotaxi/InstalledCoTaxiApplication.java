package co.telvedor.cotaxi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as installed on the test device: the device has Google's services framework, which
 * Parse looks for before it registers for push with GCM, and it grants the manifest's permissions
 * at install (the app targets SDK 22), before the app's own start runs.
 */
public class InstalledCoTaxiApplication extends CoTaxiApplication {

    @Override
    public void onCreate() {
        PackageInfo servicesFramework = new PackageInfo();
        servicesFramework.packageName = "com.google.android.gsf";
        shadowOf(getPackageManager()).installPackage(servicesFramework);
        try {
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
