package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' BitmapDescriptorFactory (no map renderer here): keeps
 * the resource a marker image comes from.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
