package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' BitmapDescriptor (no map renderer here): names the
 * image a marker is drawn with; a run or test can read which drawable resource it is.
 */
public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource this descriptor was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
