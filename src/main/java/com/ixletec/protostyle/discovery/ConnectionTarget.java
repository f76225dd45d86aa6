package com.ixletec.protostyle.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 *
 * A potential target for connections. This could represent an implementation for NSD, Bluetooth
 * or USB.
 *
 */
public interface ConnectionTarget extends Cloneable {

    /**
     * One value per transport. Discovery callbacks use it to say which source they come from.
     */
    public enum TargetType {NSD, BLUETOOTH, USB}
    public static final int MSG_CONNECTION_STARTED = 2000;
    public static final int REQ_INTERACTION = 21;

    public String getName();

    public String getAdditionalInfo();

    public TargetType getType();

    /**
     * @return The ConnectionTargetConnector implementation for the target
     */
    public ConnectionTargetConnector getConnector();

    /**
     * Initiates the connection. The connectionCallback should receive all asynchronous responses
     * from the connection process.
     *
     * @param connectionCallback
     * @param timeout
     * @param handler The Handler instance to use for callback operations in case the connection
     *                process needs to call methods from the UI threads
     */
    public void connect(ConnectionTargetCallback connectionCallback, long timeout, Handler handler);

    /**
     * Attributes are string pairs. Connectors read host, port and UUID from them.
     */
    public void setAttribute(String key, String value);

    /**
     * @param key
     * @return The value associated with the given key.
     */
    public String getAttribute(String key);

    public boolean isReadyToConnect();

    /**
     * Returns an Intent that should be used for starting an elements interaction with the user.
     *
     * @param context
     * @return null if there is no interaction required to connect to the target.
     */
    public Intent getInteractionIntent(Context context);

    /**
     * Redeclared as public because Object.clone is protected, which lets callers copy a target
     * through this interface.
     */
    public Object clone();
}
