// Stand-in for Google Play services' GoogleApiClient (not served as a jar). There is no Play
// services app here: connecting asks each added Api whether it can serve (the Plus stand-in needs
// a Google account on the device, the Wearable data layer always can) and reports the outcome to
// the callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    /**
     * This stub never calls onConnectionSuspended, because it has no service connection that could
     * be lost.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<Scope> scopes = new ArrayList<Scope>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Scopes are collected in the builder but never passed to the client, so unlike Play
         * services they request no authorization.
         */
        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnecting()) {
                    deliver(attempt());
                }
            }
        });
    }

    /**
     * Connects on the calling thread (which must not be the main thread) and returns the outcome.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // The timeout and unit are ignored: Play services returns a timeout result once the time
        // runs out, but this waits until every Api's onConnect has answered.
        synchronized (this) {
            if (connected) {
                return new ConnectionResult(ConnectionResult.SUCCESS, null);
            }
            connecting = true;
        }
        final ConnectionResult result = attempt();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(result);
            }
        });
        return result;
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
    }

    private ConnectionResult attempt() {
        ConnectionResult result = new ConnectionResult(ConnectionResult.SUCCESS, null);
        for (Api api : apis) {
            result = api.onConnect(context, this);
            if (!result.isSuccess()) {
                break;
            }
        }
        synchronized (this) {
            connected = result.isSuccess();
            connecting = false;
        }
        return result;
    }

    private void deliver(ConnectionResult result) {
        if (result.isSuccess()) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }
}
