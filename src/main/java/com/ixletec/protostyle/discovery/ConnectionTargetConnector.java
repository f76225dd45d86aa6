package com.ixletec.protostyle.discovery;

import android.content.Context;

/**
 * A service to start the approval and token flow between a target and Studio. Implementations
 * should be only for one-time short lived use.
 */
public interface ConnectionTargetConnector {

    public ConnectionTarget getConnectionTarget();

    /**
     * Pause in milliseconds between approval requests. The connectors sleep this long between
     * attempts.
     */
    public long getAttemptsInterval();

    /**
     * @param ms
     * @throws IllegalStateException Thrown if a call to connect() has alrady occured.
     */
    public void setAttemptsInterval(long ms) throws IllegalStateException;

    /**
     * Time in milliseconds, the same unit as the attempts interval.
     */
    public long getTimeout();

    /**
     * @param ms The time in milliseconds
     * @throws IllegalStateException Thrown if a call to connect() has alrady occured.
     */
    public void setTimeout(long ms) throws IllegalStateException;

    /**
     * Initiates the connection process.
     *
     * @param context The context from where the operation originates
     * @param callback The callback object for connection events
     */
    public void connect(Context context, ConnectionTargetCallback callback);

    /**
     * Marks the connection process as canceled. Implementations should move into a canceled state
     * and must release all resources and notify the respective ConnectionTargetCallback.
     */
    public void cancel();
}
