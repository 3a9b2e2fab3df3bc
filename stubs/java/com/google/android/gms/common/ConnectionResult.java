package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the services can't be had here): the type
 * a failed connection reports. The stand-in GoogleApiClient's connection does not fail, so the
 * app's OnConnectionFailedListener is never given one.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
