package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play services' fused location provider: the device service can't be had
 * here, so it fuses android.location.LocationManager's providers (gps, network, fused). A request
 * first gets the newest last known location among them, then every update they report, all on
 * the main looper, until removeLocationUpdates or the client's disconnect(). A run sets the
 * location through LocationManager (under Robolectric: ShadowLocationManager.setLastKnownLocation
 * or simulateLocation). Every priority uses the same providers.
 */
public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    private final Map<LocationListener, Registration> registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        removeLocationUpdates(client, listener);
        Registration registration = new Registration(client, listener);
        registrations.put(listener, registration);
        registration.start(request);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.stop();
        }
    }

    /** The newest location the device's providers know, or null. */
    private static Location newestLastKnown(LocationManager manager) {
        Location best = null;
        for (String provider : availableProviders(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best == null ? null : new Location(best);
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> availableProviders(LocationManager manager) {
        List<String> all = manager.getAllProviders();
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (all.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** One listener's request: the LocationManager updates it listens to, and its delivery. */
    private final class Registration implements android.location.LocationListener, Runnable {
        private final GoogleApiClient client;
        private final LocationListener listener;
        private final LocationManager manager;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private boolean active;
        private long lastDeliveredTime = Long.MIN_VALUE;

        Registration(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
            this.manager = locationManager(client.getContext());
        }

        void start(LocationRequest request) {
            active = true;
            client.addDisconnectAction(this);
            final Location last = newestLastKnown(manager);
            if (last != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(last);
                    }
                });
            }
            for (String provider : availableProviders(manager)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, this, Looper.getMainLooper());
            }
        }

        void stop() {
            active = false;
            client.removeDisconnectAction(this);
            manager.removeUpdates(this);
        }

        /** The client disconnected. */
        @Override
        public void run() {
            if (registrations.get(listener) == this) {
                registrations.remove(listener);
            }
            stop();
        }

        private void deliver(Location location) {
            // A fix older than one already delivered (e.g. the last known one arriving after a
            // fresh update) is not delivered again.
            if (!active || !client.isConnected() || location.getTime() < lastDeliveredTime) {
                return;
            }
            lastDeliveredTime = location.getTime();
            listener.onLocationChanged(new Location(location));
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
