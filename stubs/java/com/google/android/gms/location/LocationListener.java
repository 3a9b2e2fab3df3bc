package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' location LocationListener (the services can't be had here):
 * what FusedLocationApi delivers locations to.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
