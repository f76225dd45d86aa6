/*
 * Connects a local session over a Bluetooth socket held by the shared BluetoothHelper rather than
 * over HTTP. Each load adds the session's access token to the URL and records that URL in a
 * synchronized set while the helper performs the transfer. It removes the URL afterwards, so
 * isBusy() reports work in flight. onSuspend() remembers the paired device and closes the socket
 * on a background thread. onResume() later reopens an RFCOMM socket to that device with retries,
 * and drops the session if every attempt fails. The desktop ping that LocalSession.start() runs
 * does nothing here.
 */
package com.ixletec.protostyle.session;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Pair;

import com.ixletec.protostyle.discovery.BluetoothHelper;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Data access helper for the directly-connected Bluetooth sessions
 * 
 */
public class BluetoothSession extends LocalSession implements Suspendable, SerialConnectionSession {

    private static final String TAG = BluetoothSession.class.getSimpleName();

    public static String ACCOUNT_ID = "ixletec@bluetooth";

    public BluetoothHelper btHelper;

    /* Suspend */
    private BluetoothDevice device;
    /**
     * URLs of requests in flight, so isBusy() stays true while a transfer runs. Synchronized, as
     * loads and onSuspend() change it from their own threads.
     */
    private Set<URL> requests;

    private static final int RESUME_TRIES = 3;

    /**
     * Set by onResume() for the whole reconnect, so isBusy() stays true even when no request is in
     * flight. Its finally block clears it whether or not reconnection succeeded.
     */
    private boolean isBusy;

    public BluetoothSession() {
        setId(ACCOUNT_ID);
        setHost(null);
        btHelper = BluetoothHelper.getInstance();
        requests = Collections.synchronizedSet(new HashSet<URL>());
    }

    @Override
    public InputStream getInputStream(URL url) throws IOException, AuthenticationException {
        try {
            // The URL is rebuilt with the token before it is added, so the finally block removes
            // that same rebuilt URL. If rebuilding throws, url still holds the caller's URL.
            url = new URL(appendQueryAuthToken(url, getAuthToken()));
            requests.add(url);

            return btHelper.getInputStream(url);
        }
        finally {
            requests.remove(url);
        }
    }
    
    @Override
    public Response getResponse(URL url, List<Pair<String, String>> headers) throws IOException, AuthenticationException {
        try {
            url = new URL(appendQueryAuthToken(url, getAuthToken()));
            requests.add(url);

            return btHelper.getResponse(url, headers);
        }
        finally {
            requests.remove(url);
        }
    }
    
    @Override
    public void end() {
        // Closes the socket and clears the request set, so isBusy() reports idle once the session
        // ends. The parent end() then drops the HTTP client and clears the account state.
        btHelper.closeSocket();
        requests.clear();
        super.end();
    }
    
    @Override
    public int getResponse(URL url, String methodName) throws IOException {
        try {
            url = new URL(appendQueryAuthToken(url, getAuthToken()));
            requests.add(url);

            return btHelper.getResponse(url, methodName);
        }
        finally {
            requests.remove(url);
        }
    }
    
    @Override
    protected void pingDesktop() {
        // Bluetooth sessions skip the desktop ping
    }

    /* SerialConnectionSession */
    @Override
    public boolean isBusy() {
        return isBusy || !requests.isEmpty();
    }

    /* Suspendable */
    @Override
    public void onSuspend() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The device is captured before the socket is closed, because onResume() needs it
                // to reconnect. If no device was ever captured, onResume() only resets the busy
                // flag.
                device = btHelper.getDevice();
                btHelper.closeSocket();
                requests.clear();
            }
        }).start();
    }

    @Override
    public void onResume() {
        // Set before the thread starts, so callers see the session as busy at once and not only
        // once the thread is scheduled.
        isBusy = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (device != null) {
                        int tries = 0;
                        Exception problem = null;
                        // Makes up to RESUME_TRIES (3) attempts. After each failure, including the
                        // last, the thread sleeps 1.5 seconds, so a session that never reconnects
                        // is removed after about 4.5 seconds plus connection time.
                        do {
                            tries += 1;
                            problem = null;
                            try {
                                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothHelper.IXLETEC_BT_UUID);
                                btHelper.setSocket(socket);
                            }
                            catch (Exception e) {
                                // Closes a partly opened socket before the next attempt.
                                btHelper.closeSocket();
                                problem = e;
                            }

                            if (problem != null) {
                                try {
                                    Thread.sleep(1500);
                                }
                                catch (InterruptedException ignored) {
                                }
                            }
                        }
                        while (problem != null && tries < RESUME_TRIES);

                        if (problem != null) {
                            ProtostyleLog.e(TAG, problem, "Error resuming the Bluetooth session");
                            // Reached only after all attempts fail; a successful setSocket on any
                            // attempt ends the loop with problem null.
                            SessionManager.removeSession(BluetoothSession.this, false);
                        }
                    }
                } finally {
                    isBusy = false;
                } // try .. finally
            }
        }).start();
       
    }
}
