/*
 * Keeps one process-wide wrapper around the default Bluetooth adapter, used both to find targets
 * and to send HTTP-style requests over a single serial socket. startBluetoothDiscovery registers a
 * DiscoveryReceiver once and then either asks each bonded device for its SDP UUIDs or starts a
 * full adapter scan. The receiver turns UUID, start and finish broadcasts into DiscoveryListener
 * callbacks, which read the listener set through a synchronized snapshot. setSocket must come
 * before any request method; those delegate to the SerialCommunicationHandler and return -1 or
 * null while none is set, and closeSocket terminates and drops it.
 */
package com.ixletec.protostyle.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Pair;

import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Helper class to handle Bluetooth discovery and communication
 */
public class BluetoothHelper {

    private static final String TAG = BluetoothHelper.class.getSimpleName();

    /**
     * Parsed once from IXLETEC_BT_UUID_STRING when the class loads. The receiver compares
     * lower-cased UUIDs against that string, so the string must stay lower case or nothing will
     * ever match.
     */
    public static UUID IXLETEC_BT_UUID;
    private static String IXLETEC_BT_UUID_STRING = "085f5d77-a22c-4ea7-8188-e7caef118a13";
    public static final int BLUETOOTH_DISCOVERY_REQUEST = 7;

    static {
        // UUID.fromString throws IllegalArgumentException on a malformed string, so a bad constant
        // would make loading this class fail.
        IXLETEC_BT_UUID = UUID.fromString(IXLETEC_BT_UUID_STRING);
    }

    //    Singleton pattern
    private static BluetoothHelper instance;
    /**
     * Synchronized so that two threads calling this first at the same moment still create only one
     * instance; the constructor is private.
     */
    public static synchronized BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    private SerialCommunicationHandler communicationHandler;
    private BluetoothAdapter bluetoothAdapter;
    private DiscoveryReceiver discoveryBroadcastReceiver;

    /**
     * Guarded by synchronizing on the set itself; notifications iterate a copied array, so a
     * listener can add or remove listeners during a callback without a
     * ConcurrentModificationException.
     */
    private Set<DiscoveryListener> discoveryListeners;

    private BluetoothHelper() {
        discoveryListeners = new HashSet<DiscoveryListener>();

        // Null on a device without Bluetooth; isBluetoothOn and both discovery methods check for
        // that before using it.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothOn() {
        // Goes through getInstance, so calling this static method creates the singleton on first
        // use.
        return getInstance().bluetoothAdapter != null && getInstance().bluetoothAdapter.isEnabled();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it once.
     */
    public void addDiscoveryListener(DiscoveryListener listener) {
        synchronized (discoveryListeners) {
            discoveryListeners.add(listener);
        }
    }

    public void removeDiscoveryListener(DiscoveryListener listener) {
        synchronized (discoveryListeners) {
            discoveryListeners.remove(listener);
        }
    }

    /**
     *
     * @param context The context where the call originates. Required only when doing a real
     *                discovery.
     * @param filterPaired If true will scan only the paired devices and will not look for new ones
     */
    public synchronized void startBluetoothDiscovery(Context context, boolean filterPaired) {
        // Without an adapter the call does nothing and no listener is ever notified.
        if (bluetoothAdapter == null) {
            return;
        }

        // Returns early while the adapter reports a scan in progress, so a second call neither
        // registers another receiver nor restarts the scan.
        if (bluetoothAdapter.isDiscovering()) {
            ProtostyleLog.w(TAG, "Bluetooth is already discoverying services");
            return;
        }

        // context must be non-null whenever no receiver is registered yet, in both modes, because
        // registerReceiver is called on it; the receiver then stays until stopBluetoothDiscovery
        // clears it.
        if (discoveryBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            discoveryBroadcastReceiver = new DiscoveryReceiver();

            context.registerReceiver(discoveryBroadcastReceiver, filter);
        }

        // Paired mode only makes each bonded device report its UUIDs through ACTION_UUID
        // broadcasts, which the receiver turns into onTargetAdded; no adapter scan is started on
        // this path.
        if (filterPaired) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                device.fetchUuidsWithSdp();
            }
        }
        else {
            // A full scan makes the adapter send ACTION_DISCOVERY_STARTED and
            // ACTION_DISCOVERY_FINISHED, relayed as onDiscoveryStarted and onDiscoveryEnded.
            bluetoothAdapter.startDiscovery();
        }
    }

    public synchronized void stopBluetoothDiscovery(Context context) {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (discoveryBroadcastReceiver != null) {
            try {
                // With a null context the receiver is not unregistered, but the reference below is
                // still cleared, so the next start registers a new one.
                if (context != null) {
                    context.unregisterReceiver(discoveryBroadcastReceiver);
                }
            }
            catch (IllegalArgumentException e) {
                // if the receiver was never registered.
            }
            discoveryBroadcastReceiver = null;
        }
    }

    public void setSocket(BluetoothSocket socket) throws IOException {
        if (socket == null) {
            // A null socket only logs; any handler already set stays in place.
            ProtostyleLog.e(TAG, "The communication handler could not be started without a valid BT socket");
        }
        else {
            communicationHandler = new SerialCommunicationHandler(socket);
        }
    }

    public void closeSocket() {
        if (communicationHandler != null) {
            // Calling this again with no handler does nothing.
            communicationHandler.terminate();
            communicationHandler = null;
        }
    }

    public BluetoothDevice getDevice() {
        return communicationHandler != null ? communicationHandler.getBtDevice() : null;
    }

    /**
     * Executes an HTTP request and returns the HTTP status code
     *
     * @param url The URL for the resource to request
     * @param method GET or POST
     * @return -1 if the communication handler is not valid, otherwise the server HTTP status code
     * @throws IOException If either there is no connection or there is a communication error
     */
    public int getResponse(URL url, String method) throws IOException {
        if (communicationHandler != null) {
            // Passes null for the first argument, body, content type and headers.
            SerialMessage response = communicationHandler.execute(null, url, method, null, null, null);
            if (response != null) {
                return response.getResponseCode();
            }
        }
        return -1;
    }

    /**
     * Returns an InputSteam with the received data. This is usually used to get binary responses
     *
     * @param url The URL for the resource to request
     * @return An InputStream with the data response to the request
     * @throws IOException Thrown if there are communication errors
     */
    public InputStream getInputStream(URL url) throws IOException {
        // Stays null when there is no handler, no reply, or a reply without data; otherwise the
        // whole body is wrapped from a byte array already held in memory.
        InputStream ret = null;
        if (this.communicationHandler != null) {
            SerialMessage response = this.communicationHandler.execute(null, url, "GET", null, null, null);
            if (response != null && response.hasData()) {
                ret = new ByteArrayInputStream(response.getData());
            }
        }
        return ret;
    }

    /**
     * GET variant with headers; returns null when there is no handler or no reply message.
     */
    public Response getResponse(URL url, List<Pair<String, String>> requestHeaders) throws IOException {
        Response ret = null;
        if (communicationHandler != null) {
            SerialMessage response = communicationHandler.execute(null, url, "GET", null, null,
                    requestHeaders);
            if (response != null) {
                ret = response.getAsResponse();
            }
        }
        return ret;
    }

    /**
     * Same as the GET overload but with caller-supplied method, body and content type.
     */
    public Response getResponse(URL url, String method, String body, String contentType,
                                List<Pair<String, String>> requestHeaders) throws IOException {
        Response ret = null;
        if (communicationHandler != null) {
            SerialMessage response = communicationHandler.execute(null, url, method, body, contentType,
                    requestHeaders);
            if (response != null) {
                ret = response.getAsResponse();
            }
        }
        return ret;
    }

    private void notifyTargetAdded(BluetoothDevice btDevice, boolean isIxletec) {
        DiscoveryListener[] listeners = getDiscoveryListeners();
        // The ConnectionTarget is built only when someone listens, and that one instance is shared
        // by every listener.
        if (listeners.length > 0) {
            ConnectionTarget ct = BluetoothConnectionTarget.build(btDevice, isIxletec);
            for (DiscoveryListener l : listeners) {
                l.onTargetAdded(ct);
            }
        }
    }

    private void notifyTargetRemoved(BluetoothDevice btDevice) {
        DiscoveryListener[] listeners = getDiscoveryListeners();
        if (listeners.length > 0) {
            ConnectionTarget ct = BluetoothConnectionTarget.build(btDevice);
            for (DiscoveryListener l : listeners) {
                l.onTargetRemoved(ct);
            }
        }
    }

    private void notifyDiscoveryStarted() {
        DiscoveryListener[] listeners = getDiscoveryListeners();
        for (DiscoveryListener l : listeners) {
            l.onDiscoveryStarted(ConnectionTarget.TargetType.BLUETOOTH);
        }
    }

    private void notifyDiscoveryEnded() {
        DiscoveryListener[] listeners = getDiscoveryListeners();
        for (DiscoveryListener l : listeners) {
            l.onDiscoveryEnded(ConnectionTarget.TargetType.BLUETOOTH);
        }
    }

    private DiscoveryListener[] getDiscoveryListeners() {
        DiscoveryListener[] ret;
        synchronized (discoveryListeners) {
            // Copies the set into an array under the lock so callers iterate without holding it
            // while listeners run.
            ret = new DiscoveryListener[discoveryListeners.size()];
            discoveryListeners.toArray(ret);
        }
        return ret;
    }

    /**
     * Android runs onReceive on the main thread, so listener callbacks from here run there too.
     */
    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Ignore found devices - we only trust UUIDs
            }
            else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Parcelable[] btUuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                // Either extra can be missing; such a broadcast is dropped without notifying
                // anyone.
                if (btDevice != null && btUuids != null) {
                    ProtostyleLog.i(TAG, "**** Found BT device %s (%s) ****",
                            btDevice.getName(), btDevice.getAddress());
                    boolean isIxletec = false;
                    // Stops at the first match; for UUIDs [other, matching], the first leaves
                    // isIxletec false and the second sets it true and ends the loop.
                    for (int i = 0; i < btUuids.length && !isIxletec; i++) {
                        String uuid = btUuids[i].toString();
                        // Locale.ENGLISH keeps the lower-casing independent of the device's
                        // language settings.
                        isIxletec |= IXLETEC_BT_UUID_STRING.equals(uuid.toLowerCase(Locale.ENGLISH));
                    }
                    // Devices without the matching UUID are still reported, with isIxletec false.
                    notifyTargetAdded(btDevice, isIxletec);
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                notifyDiscoveryStarted();
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                notifyDiscoveryEnded();
            }
        }
    }
}
