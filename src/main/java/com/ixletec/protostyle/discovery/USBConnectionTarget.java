package com.ixletec.protostyle.discovery;

import android.os.Handler;

import com.ixletec.protostyle.util.ProtostyleLog;

public class USBConnectionTarget extends BaseConnectionTarget {
    private static final String TAG = USBConnectionTarget.class.getSimpleName();
    public static final String LOCALHOST = "127.0.0.1";
    /**
     * Sent to the caller's handler when the cable is connected but USB debugging is off.
     */
    public static final int MSG_USB_SETUP = 3000;
    public static String USB_DEBUGGING_KEY = "usbDebugging";
    private ConnectionTargetConnector connector;

    public USBConnectionTarget(String displayName) {
        this(displayName, null);
    }

    public USBConnectionTarget(String displayName, String info) {
        super(displayName, info);

        // The target only becomes ready to connect once a USB state broadcast
        // is received.
        setReadyToConnect(false);
        // The desktop answers on this phone's loopback, forwarded over the cable.
        setAttribute(HOST_KEY, LOCALHOST);
    }

    @Override
    public TargetType getType() {
        return TargetType.USB;
    }

    @Override
    public ConnectionTargetConnector getConnector() {
        // Created on first use and reused for every later call on this target.
        if (connector == null) {
            connector = new USBTargetConnector(this);
        }
        return connector;
    }

    @Override
    public void connect(ConnectionTargetCallback callback, long timeoutMillis, Handler handler) {
        // Skip connection attempt if target is not ready to connect.
        if (isReadyToConnect()) {
            // If USB debugging is enabled, proceed with USB connection.
            if (Boolean.valueOf(getAttribute(USB_DEBUGGING_KEY))) {
                super.connect(callback, timeoutMillis, handler);
            } else if (handler != null) {
                // With a null handler, no setup message is sent and nothing happens.
                handler.obtainMessage(MSG_USB_SETUP).sendToTarget();
            }
        } else {
            ProtostyleLog.i(TAG, "Target cannot be connected at the moment");
        }
    }
}
