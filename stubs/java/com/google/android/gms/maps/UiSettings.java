package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services maps' UiSettings (no map renderer here): keeps the settings
 * the app makes.
 */
public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
