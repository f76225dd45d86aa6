// Stand-in for Google Play services' Api (not served as a jar): a service that a GoogleApiClient
// connects to. Each service decides in onConnect whether the connection succeeds.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /**
     * Called when a client that uses this service connects; returns the outcome.
     */
    protected ConnectionResult onConnect(Context context, GoogleApiClient client) {
        return new ConnectionResult(ConnectionResult.SUCCESS, null);
    }

    @Override
    public String toString() {
        return name;
    }
}
