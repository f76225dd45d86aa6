/*
 * Connects to a Bluetooth target by cancelling discovery, then letting the base class run
 * ConnectionCallable, which opens an RFCOMM socket, hands it to the BluetoothHelper singleton and
 * keeps POSTing the approval JSON through it. The loop ends with a token on a 200 that carries
 * one, with an error callback on a 200 without a token or on a 5xx, or when isConnecting turns
 * false. The rejection, error and timeout overrides all close the helper's socket before
 * delegating, so a failed attempt leaves no handler behind.
 */
package com.ixletec.protostyle.discovery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ixletec.protostyle.util.DeviceInfo;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BluetoothTargetConnector extends BaseConnectionTargetConnector {

    private static final String TAG = BluetoothTargetConnector.class.getSimpleName();

    private BluetoothHelper bluetoothHelper;

    public BluetoothTargetConnector(BluetoothConnectionTarget target) {
        super(target, DEFAULT_INTERVAL, DEFAULT_TIMEOUT);
        // The helper is a singleton holding a single handler, so every Bluetooth connector shares
        // the same socket slot.
        bluetoothHelper = BluetoothHelper.getInstance();
    }

    @Override
    public void connect(Context context, ConnectionTargetCallback callback) {
        // Cancelling discovery first also unregisters the receiver; Android advises cancelling a
        // scan before connecting because an active scan slows socket connections.
        bluetoothHelper.stopBluetoothDiscovery(context);
        super.connect(context, callback);
    }

    @Override
    protected void onConnectionRejected(ConnectionTargetCallback callback) {
        bluetoothHelper.closeSocket();
        super.onConnectionRejected(callback);
    }

    @Override
    protected void onConnectionError(ConnectionTargetCallback callback, String msg, Exception e) {
        bluetoothHelper.closeSocket();
        super.onConnectionError(callback, msg, e);
    }

    @Override
    protected void onConnectionTimeout(ConnectionTargetCallback callback) {
        bluetoothHelper.closeSocket();
        super.onConnectionTimeout(callback);
    }

    @Override
    protected Callable<String> createConnectionCallable(ConnectionTargetCallback callback) {
        return new ConnectionCallable(callback);
    }

    private class ConnectionCallable implements Callable<String> {

        private ConnectionTargetCallback callback;

        public ConnectionCallable(ConnectionTargetCallback callback) {
            this.callback = callback;
        }

        @Override
        public String call() throws Exception {

            // The constructor accepts only a BluetoothConnectionTarget, so this cast holds.
            BluetoothDevice btDevice = ((BluetoothConnectionTarget) connectionTarget).getDevice();
            String jsonData = String.format(Locale.ENGLISH, APPROVAL_JSON_REQ,
                    DeviceInfo.getOwnerNameAndModel(), DeviceInfo.getShortDeviceID());
            // Host and port are fixed at localhost:80 here; the URL is only handed to the helper's
            // serial handler, not to a network client.
            URL requestURL = new URL(String.format(Locale.ENGLISH, APPROVAL_END_PORT, "localhost", 80));

            // Only a device that advertises a service record for IXLETEC_BT_UUID can accept this
            // socket.
            BluetoothSocket btSocket = btDevice.createRfcommSocketToServiceRecord(BluetoothHelper.IXLETEC_BT_UUID);
            if (btSocket != null) {
                // Must happen before getResponse; without a handler the helper returns null
                // instead of sending anything.
                bluetoothHelper.setSocket(btSocket);


                String ret = null;
                Response response = null;

                // Polls until the base class clears isConnecting or a break below ends the loop.
                while (isConnecting.get()) {
                    try {
                        response = bluetoothHelper.getResponse(requestURL, "POST", jsonData,
                                "application/json", null);
                        int statusCode = response.code();
                        // A 200 reply without a "token" field, or with a null one, is reported as an
                        // error and ends the loop with null.
                        if (statusCode == 200) {
                            String responseContent = response.body().string();
                            if (! StringUtil.isEmpty(responseContent)) {
                                JSONObject json = new JSONObject(responseContent);
                                if (!json.isNull(KEY_TOKEN)) {
                                    ret = json.getString(KEY_TOKEN);
                                    break;
                                }
                            }
                            ProtostyleLog.e(TAG, "Expected a token, but got null");
                            callback.onConnectionError(connectionTarget, "Internal error. Missing token.", null);
                            break;
                        }
                        else if (statusCode >= 500) {
                            callback.onConnectionError(connectionTarget, "Internal error", null);
                            break;
                        }
                        // it is possible that this is not the device, or it is waiting for an answer.
                        // Just keep trying.
                    } catch (IOException e) {
                        // keep trying if there was an IO error.
                    }
                    finally {
                        // Runs on every iteration, including after a break; the body of the last
                        // reply is closed each time.
                        if (response != null) {
                            IOUtil.quietClose(response.body());
                        }
                    }

                    try {
                        // Interrupts are swallowed, so only isConnecting or a break stops
                        // retrying.
                        Thread.sleep(attemptsInterval);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }

                // Null when the loop ended through isConnecting or after an error callback.
                return ret;
            }

            return null;
        }
    }
}
