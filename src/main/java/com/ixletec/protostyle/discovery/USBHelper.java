package com.ixletec.protostyle.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.ixletec.protostyle.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper for USB connection discovery.
 */
public class USBHelper {
    private static final String TAG = USBHelper.class.getSimpleName();

    /**
     * Raw strings are used because this action and its extras are not public SDK constants.
     */
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    public static final String USB_FUNCTION_ADB = "adb";
    private static final String USB_CONNECTED = "connected";

    /**
     * Singleton instance.
     */
    private static USBHelper instance;

    /**
     * A set with device discovery listeners.
     */
    private Set<DiscoveryListener> discoveryListeners;

    /**
     * The USB connection target.
     */
    private USBConnectionTarget usbTarget;

    /**
     * A broadcast receiver for USB state events.
     */
    private USBStateBroadcastReceiver usbStateBroadcastReceiver;

    /**
     * The USB manager.
     */
    private UsbManager usbManager;

    /**
     * Fetch the (Singleton) instance.
     *
     * @return a USBHelper Singleton
     */
    public static synchronized USBHelper getInstance() {
        // Synchronized so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new USBHelper();
        }
        return instance;
    }

    /**
     * Private constructor.
     * <p>
     *
     * This is only instantiated by calling {@link #getInstance()}
     * <p>
     */
    private USBHelper() {
        discoveryListeners = new HashSet<DiscoveryListener>();
    }

    /**
     * Return the connection target supported by this helper.
     *
     * @return the connection target supported by this helper
     */
    public USBConnectionTarget getConnectionTarget() {
        // While this is null, the receiver ignores every USB broadcast.
        return usbTarget;
    }

    /**
     * Add a listener for discovery of devices, i.e. added, removed or updated
     * discovered phones.
     *
     * @param discoveryListener
     *            the discovery listener to add
     */
    public void addDiscoveryListener(DiscoveryListener discoveryListener) {
        // We need to use a synchronized block for modifying the listeners set
        // because this can also be done in a background thread.
        synchronized (discoveryListeners) {
            discoveryListeners.add(discoveryListener);
        }
    }

    /**
     * Remove a USB discovery listener
     *
     * @param discoveryListener
     *            the discovery listener to remove
     */
    public void removeDiscoveryListener(DiscoveryListener discoveryListener) {
        synchronized (discoveryListeners) {
            discoveryListeners.remove(discoveryListener);
        }
    }

    /**
     * Start discovery of USB states.<p>
     *
     * {@link DiscoveryListener#onTargetUpdated(ConnectionTarget)} will be called
     * whenever the USB state changes.
     *
     * @param context
     *            The application context.
     */
    public synchronized void startUSBDiscovery(Context context) {
        if (usbTarget == null) {
            usbTarget = new USBConnectionTarget(context.getString(R.string.usb_target_name));
        }
        if (usbStateBroadcastReceiver == null) {
            // The same receiver instance is kept so stopUSBDiscovery() can unregister it.
            usbStateBroadcastReceiver = new USBStateBroadcastReceiver();
        }
        // Create intent filter for USB state broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_STATE);

        // Activate it to get broadcasts
        context.registerReceiver(usbStateBroadcastReceiver, intentFilter);
    }

    /**
     * Stop the discovery of USB state changes.
     *
     * @param context
     *            the Android application's context
     */
    public synchronized void stopUSBDiscovery(Context context) {
        // Does nothing without a registered receiver or a context.
        if (usbStateBroadcastReceiver != null && context != null) {
            context.unregisterReceiver(usbStateBroadcastReceiver);
            // Nulled so a second stop does not unregister again, which Android rejects with
            // IllegalArgumentException.
            usbStateBroadcastReceiver = null;
        }
    }

    /**
     * Notify all registered discovery listeners that a connection target's
     * discovery info has been updated.
     */
    private void notifyUSBConnectivityUpdated() {
        // Only notify listeners if we have at least one registered.
        DiscoveryListener[] listeners = getDiscoveryListeners();
        // Uses a snapshot, so listeners may change the set from inside onTargetUpdated().
        if (listeners.length > 0) {
            for (DiscoveryListener discoveryListener : listeners) {
                discoveryListener.onTargetUpdated(usbTarget);
            }
        }
    }

    /**
     * Return the listeners to device state changes
     *
     * @return array with the listeners
     */
    private DiscoveryListener[] getDiscoveryListeners() {
        synchronized (discoveryListeners) {
            DiscoveryListener[] listeners = new DiscoveryListener[discoveryListeners.size()];
            discoveryListeners.toArray(listeners);
            return listeners;
        }
    }

    /**
     * A receiver for USB related state changes, such as connects and disconnect
     * events.
     */
    private class USBStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            USBConnectionTarget connectionTarget = getConnectionTarget();
            if (connectionTarget != null && ACTION_USB_STATE.equals(intent.getAction())) {
                // Update connection target related information.
                if (intent.getBooleanExtra(USB_CONNECTED, false)) {
                    boolean isADBEnabled = intent.getBooleanExtra(USB_FUNCTION_ADB, false);

                    // Marked ready even without ADB. connect() then sends MSG_USB_SETUP instead of
                    // only logging.
                    connectionTarget.setReadyToConnect(true);
                    connectionTarget.setAttribute(USBConnectionTarget.USB_DEBUGGING_KEY, Boolean
                            .toString(isADBEnabled));
                    connectionTarget
                            .setAdditionalInfo(isADBEnabled ? context.getString(R.string.usb_connected)
                                    : context.getString(R.string.usb_debugging_disabled));
                } else {
                    // Cleared on disconnect, so a stale "true" cannot let a later connect skip the
                    // debugging check.
                    connectionTarget.setAttribute(USBConnectionTarget.USB_DEBUGGING_KEY,
                            Boolean.FALSE.toString());
                    connectionTarget.setReadyToConnect(false);
                    connectionTarget.setAdditionalInfo(context.getString(R.string.usb_disconnected));
                }

                // Notify the listeners.
                notifyUSBConnectivityUpdated();
            }
        }
    }
}
