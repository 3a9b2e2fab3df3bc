/*
 * Imitates the Play services connection client. connect() always succeeds, with onConnected posted
 * to the main looper, and disconnect() runs and clears the actions that services registered. The
 * failure listeners gathered by the Builder are never passed to the client or called, unlike the
 * real client, which reports a failed connection to them.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient: the services can't be had here. connect()
 * succeeds, and onConnected comes later on the main looper, as from the real client; disconnect()
 * ends the location requests made through this client.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before the connection came up
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        List<Runnable> actions = new ArrayList<>(onDisconnect);
        onDisconnect.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    // ---- Used by the stand-in's LocationServices (other package) ----

    public Context getContext() {
        return context;
    }

    /** Runs once when this client disconnects: how services end what they do for it. */
    public void addDisconnectAction(Runnable action) {
        onDisconnect.add(action);
    }

    public void removeDisconnectAction(Runnable action) {
        onDisconnect.remove(action);
    }
}
