package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' CameraPosition (no map renderer here): where a map's
 * camera looks and at which zoom.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
