/*
 * Holds a connection target's name, optional additional info, string attributes and a ready flag,
 * and starts a connection through the connector a subclass supplies from getConnector. connect
 * proceeds only while the ready flag is set: it posts a connection-started message to the given UI
 * handler, applies the timeout to the connector and starts it with the application context,
 * logging any exception instead of throwing it. Results reach the caller through the callback, not
 * a return value.
 */
package com.ixletec.protostyle.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base connection target
 */
public abstract class BaseConnectionTarget implements ConnectionTarget {

    private static final String TAG = BaseConnectionTarget.class.getSimpleName();

    // common attribute keys
    public static String HOST_KEY = "host";
    public static String PORT_KEY = "port";
    public static String UUID_KEY = "uuid";

    private String name;
    private String additionalInfo;
    private Map<String, String> attributes;
    private boolean readyToConnect;

    public BaseConnectionTarget(String name) {
        this(name, null);
    }

    public BaseConnectionTarget(String name, String additionalInfo) {
        this.name = name;
        this.additionalInfo = additionalInfo;
        attributes = new HashMap<String, String>();
        // Targets count as connectable until setReadyToConnect(false) is called.
        readyToConnect = true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String info) {
        additionalInfo = info;
    }

    @Override
    public String getAttribute(String key) {
        // Keys never set yield null.
        return attributes.get(key);
    }

    @Override
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public Intent getInteractionIntent(Context context) {
        return null;
    }

    @Override
    public boolean isReadyToConnect() {
        return readyToConnect;
    }

    /**
     * Set if the target has a valid configuration to be connected at the moment,
     * if not this target won't be connected.
     * @param readyToConnect indicates if the target is ready to connect
     */
    public void setReadyToConnect(boolean readyToConnect) {
        this.readyToConnect = readyToConnect;
    }

    @Override
    public void connect(ConnectionTargetCallback callback, long timeout, Handler uiHandler) {
        if (isReadyToConnect()) {
            // The handler is optional; when it is null only the connector is started.
            if (uiHandler != null) {
                // notify that a connection attempt started
                uiHandler.obtainMessage(MSG_CONNECTION_STARTED).sendToTarget();
            }

            // get connector
            ConnectionTargetConnector connector = getConnector();
            // Any exception from setTimeout or connect is logged and dropped, so in that case the
            // callback may never be called.
            try {
                connector.setTimeout(timeout);
                connector.connect(Protostyle.getAppContext(), callback);
            }
            catch (Exception e) {
                ProtostyleLog.e(TAG, e, e.getMessage());
            }
        }
        else {
            ProtostyleLog.i(TAG, "Target cannot be connected at the moment");
        }
    }

    @Override
    public Object clone() {
        BaseConnectionTarget cloned = null;
        try {
            cloned = (BaseConnectionTarget) super.clone();
            // super.clone copies fields shallowly, so the attribute map is replaced with a copy;
            // otherwise the clone and the original would share and change one map. If cloning is
            // refused, the exception is swallowed and null is returned.
            cloned.attributes = new HashMap<String, String>(attributes);
        } catch (CloneNotSupportedException e) {}

        return cloned;
    }
}
