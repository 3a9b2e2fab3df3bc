package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Play services maps' Marker (no map renderer here): a marker kept by its
 * GoogleMap, with what it was added with, so a run or test can read it.
 */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final float anchorU;
    private final float anchorV;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker only. */
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.map = map;
        this.position = options.position;
        this.title = options.title;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.removeMarker(this);
    }

    /** Only one info window is open on a map at a time. */
    public void showInfoWindow() {
        map.setInfoWindowMarker(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.setInfoWindowMarker(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}
