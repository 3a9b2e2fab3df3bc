package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for Google Play services maps' LocationSource (the maps library can't be had here):
 * the app only uses its listener type, to get one location back from Utilities.requestLocation.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
