/*
 * Receives the outcome of a connection attempt; connectors report errors with a message and an
 * exception that may be null.
 */
package com.ixletec.protostyle.discovery;

/**
 * A callback interface for connection events
 */
public interface ConnectionTargetCallback {

    public void onConnectionSuccessful(ConnectionTarget ct, String token);

    public void onConnectionRejected(ConnectionTarget ct);

    public void onConnectionError(ConnectionTarget ct, String msg, Exception e);

    public void onConnectionTimeout(ConnectionTarget ct);

}
