package com.ixletec.protostyle.discovery;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Pair;

import com.ixletec.protostyle.session.BluetoothSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.TaskWatchdog;
import com.ixletec.protostyle.util.TaskWatchdogListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handle communication over serial interface (usually over a Bluetooth RFCOMM
 * socket).
 * 
 */
public class SerialCommunicationHandler implements TaskWatchdogListener {
    private static final String TAG = SerialCommunicationHandler.class.getSimpleName();

    // Serial communication API version.
    private static final int API_VERSION = 1;

    // Socket read size for Bluetooth connections.
    private static final int BT_DEFAULT_SOCKET_READ_SIZE = 1;

    // Socket read size for Wi-Fi connections.
    private static final int DEFAULT_SOCKET_READ_SIZE = 1024;

    // Watchdog timeout for communication problem detection (milliseconds).
    private static final long WATCHDOG_TIMEOUT = 2500L;

    // Number of recovery trials for serial communication.
    private static final int RECOVERY_TRIALS = 3;

    // Time, in milliseconds, between recovery tries. This value is multiplied
    // by the recovery try count, i.e. in a the third recovery try, the wait
    // time will be triple the value of this constant.
    private static final long INITIAL_TIME_BETWEEN_RECOVERY_TRIES = 1250L;

    private static final String PATH = "path";
    private static final String QUERY = "query";
    private static final String METHOD = "method";
    private static final String CONTENT_LENGTH = "content-length";
    private static final String CONTENT_TYPE = "content-type";
    private static final String DATA = "data";

    // Socket related information.
    private int socketReadSize;
    private SocketAddress socketAddress;
    private BluetoothSocket btSocket;
    private BluetoothDevice btDevice;
    private Socket socket;

    // Input and output streams for communicating with the server.
    private DataInputStream inputStream;
    private DataOutputStream outputStream;

    // A task watchdog for that helps in detection (and on-the-fly recovery) of
    // communication failures.
    private TaskWatchdog watchdog;

    // Flag that helps in avoiding calling onProblemDetected() method several
    // times.
    private volatile boolean isInRecovery;

    // Counter for recovery tries, i.e. the nth time in a row we're trying to
    // recover from a Bluetooth communication error.
    private volatile int recoveryCount;

    // True if a serial communication sequence is executing, false otherwise.
    private boolean isExecuting;

    /**
     * Constructor.
     *
     * @param socket
     *            Bluetooth socket to be used in this serial communication
     * @throws IOException
     */
    public SerialCommunicationHandler(BluetoothSocket socket) throws IOException {
        if (socket == null) {
            throw new IllegalArgumentException("Bluetooth socket was null");
        }
        this.btSocket = socket;
        this.btDevice = socket.getRemoteDevice();
        // Bluetooth blocks are read one byte per read() call. The watchdog is refreshed after
        // every byte.
        this.socketReadSize = BT_DEFAULT_SOCKET_READ_SIZE;
        this.watchdog = new TaskWatchdog(WATCHDOG_TIMEOUT, false);
        this.watchdog.addListener(this);
        // Passing true connects the socket if needed and opens both streams.
        initStreams(btSocket, true);
    }

    /**
     * Constructor.
     * 
     * @param socket
     *            generic socket to be used in this serial communication
     * @throws IOException
     */
    public SerialCommunicationHandler(Socket socket) throws IOException {
        this.socket = socket;
        // Kept so recover() can open a new socket to the same host and port.
        this.socketAddress = socket.getRemoteSocketAddress();
        this.socketReadSize = DEFAULT_SOCKET_READ_SIZE;
        this.watchdog = new TaskWatchdog(WATCHDOG_TIMEOUT, false);
        this.watchdog.addListener(this);
        initStreams(socket, true);
    }

    /**
     * Initialize the input and output streams of the communication.
     * 
     * @param btSocket
     *            socket to be used
     * @param force
     *            true to initialize the communication streams regardless of a
     *            previous successful initialization, false to skip this method
     *            if it has already been called before
     * @throws IOException
     *             if an error occurred while opening the I/O streams
     */
    private synchronized void initStreams(BluetoothSocket btSocket, boolean force)
            throws IOException {
        // connect() blocks until the RFCOMM link is up or fails. It is skipped if the socket is
        // already connected.
        if (btSocket != null && !btSocket.isConnected()) {
            btSocket.connect();
        }

        // Init input stream if necessary.
        if (inputStream == null || force) {
            inputStream = new DataInputStream(btSocket.getInputStream());
        }

        // Init output stream if necessary.
        if (outputStream == null || force) {
            outputStream = new DataOutputStream(btSocket.getOutputStream());
        }
    }

    /**
     * Initialize the input and output streams of the communication.
     *
     * @param socket
     *            socket to be used
     * @param force
     *            true to initialize the communication streams regardless of a
     *            previous successful initialization, false to skip this method
     *            if it has already been called before
     * @throws IOException
     *             if an error occurred while opening the I/O streams
     */
    private synchronized void initStreams(Socket socket, boolean force) throws IOException {
        // Init input stream if necessary.
        if (inputStream == null || force) {
            inputStream = new DataInputStream(socket.getInputStream());
        }

        // Init output stream if necessary.
        if (outputStream == null || force) {
            outputStream = new DataOutputStream(socket.getOutputStream());
        }
    }

    /**
     * Return the Bluetooth socket being used by this communication.
     *
     * @return the Bluetooth socket being used by this communication
     */
    public BluetoothSocket getBtSocket() {
        return btSocket;
    }

    /**
     * Return the Bluetooth device being used by this communication.
     * 
     * @return the Bluetooth device being used by this communication
     */
    public BluetoothDevice getBtDevice() {
        return btDevice;
    }

    /**
     * Return a generic socket being used in this communication
     * 
     * @return the socket used in this communication
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Check if this serial communication handler is executing at the moment.
     *
     * @return true if a serial communication sequence is executing, false
     *         otherwise
     */
    public boolean isExecuting() {
        return isExecuting;
    }

    /**
     * Execute {@link URL} with given methods and URL parameters. The whole
     * interaction is made as follows:
     * <ul>
     * <li>Send output data to the server.</li>
     * <li>Wait for input data from the server.</li>
     * <li>Call the given callback method (if not null).</li>
     * <li>Return the received data.</li>
     * </ul>
     *
     * Please note that the operation is blocking in nature, and that the
     * communication could be recovered on the fly.
     * <p>
     * 
     * @param callback
     *            callback to be notified on server reply
     * @param url
     *            url to be executed.
     * @param method
     *            HTTP method to be used, i.e. GET, POST, etc.
     * @param data
     *            data to be sent to server
     * @param contentType
     *            content type of the data to be sent to server
     * @param headers
     *            list of additional headers to be sent to server
     * @return handled response data
     * @throws IOException
     *             if an I/O error communicating with the server occurs
     */
    public synchronized SerialMessage execute(SerialCallback callback, URL url, String method,
            String data, String contentType, List<Pair<String, String>> headers)
            throws IOException {
        // If the connection has been teared down, cancel the request.
        if (outputStream == null) {
            // close() nulls the streams, so after terminate() or a failed recovery this returns
            // null instead of throwing. Callers must handle null.
            return null;
        }

        isExecuting = true;
        // Cleared so a recovery flag left from an earlier call does not trigger a retry here.
        isInRecovery = false;

        // Start the watchdog to detect stalls or problems during the serial
        // communication.
        watchdog.start();

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(PATH, url.getPath());

            // If query parameters were given, add them as well.
            String query = url.getQuery();
            if (!StringUtil.isEmpty(query)) {
                params.put(QUERY, query);
            }

            // Add method and content type. The content type is only included
            // if it is not empty.
            params.put(METHOD, method);
            if (!StringUtil.isEmpty(contentType)) {
                params.put(CONTENT_TYPE, contentType);
            }

            // Add content length. NOTE: this value needs to be byte-aware.
            params.put(CONTENT_LENGTH, data != null ? data.getBytes().length : 0);

            // If data was given, add it as well.
            if (!StringUtil.isEmpty(data)) {
                params.put(DATA, data);
            }

            // Add custom headers, if any.
            if (headers != null) {
                for (Pair<String, String> header : headers) {
                    // Headers go in after the built-in keys. A header named "path", "method",
                    // "data" and so on replaces the built-in value.
                    params.put(header.first, header.second);
                }
            }

            // Create the JSON object with all keys-value pairs
            JSONObject json = new JSONObject(params);

            // Get the string representation of the JSON object and its bytes.
            String dataString = json.toString();
            byte[] dataBytes = dataString.getBytes();

            // Create a byte buffer with the protocol version, the length of the
            // JSON string and the JSON string.
            ByteBuffer buffer = ByteBuffer.allocate(dataBytes.length + 2 * Integer.SIZE / 8);
            buffer.putInt(API_VERSION);
            buffer.putInt(dataBytes.length);
            buffer.put(dataBytes);

            // Send the URL query to the server.
            outputStream.write(buffer.array());
            outputStream.flush();

            // Communication progressing...
            watchdog.update();

            // Wait for the response from the server.
            return read(callback);
        } catch (IOException e) {
            // Only failures flagged by the watchdog (isInRecovery) are retried. Any other
            // IOException is rethrown at once.
            if (isInRecovery && recoveryCount < RECOVERY_TRIALS) {
                // Stop the watchdog before trying to recover the broken
                // communication
                watchdog.stop();

                // Wait before trying to recover the socket.
                try {
                    // The wait grows with the try count: 1250 ms on try 1 and 2500 ms on try 2. A
                    // third detection makes recoveryCount 3, which is not below RECOVERY_TRIALS,
                    // so the error is rethrown.
                    Thread.sleep(INITIAL_TIME_BETWEEN_RECOVERY_TRIES * recoveryCount);
                } catch (InterruptedException e1) {
                    // Nothing to do
                }

                // Do the recovery and resend the data...
                recover();
                // execute() is synchronized and re-entrant, so this nested call holds the same
                // monitor. Its finally block runs before the outer one. If recover() could not
                // reopen the streams, this returns null.
                return execute(callback, url, method, data, contentType, headers);
            }
            // Reset so the next request starts with a full set of recovery tries.
            recoveryCount = 0;
            throw e;
        } finally {
            isExecuting = false;
            isInRecovery = false;
            watchdog.stop();
        }
    }

    /**
     * Terminate the serial communication handling (recovery is not done when
     * this method is called).
     */
    public void terminate() {
        // Setting the count to RECOVERY_TRIALS makes the check in execute() fail. A request broken
        // by this close is rethrown instead of recovered. close() takes this object's monitor, so
        // it waits for a running execute() to return.
        recoveryCount = RECOVERY_TRIALS;
        close();
    }

    /**
     * Close all allocated resources for this serial communication handler.
     */
    private synchronized void close() {
        IOUtil.quietClose(inputStream);
        IOUtil.quietClose(outputStream);
        IOUtil.quietClose(btSocket);
        IOUtil.quietClose(socket);
        // Nulled streams are how execute() detects a torn-down connection.
        inputStream = null;
        outputStream = null;
        btSocket = null;
        socket = null;
    }

    /**
     * Read response from the server.
     *
     * @param callback
     *            callback to be notified on message received
     * @return received message
     * @throws IOException
     *             if an I/O exception occurs
     */
    private SerialMessage read(SerialCallback callback) throws IOException {
        int version;
        int response;
        int length;
        String header = null;
        byte[] data = null;

        // Read the serial communication protocol version, i.e.
        //
        // version ::= (4 byte int)
        //
        version = inputStream.readInt();

        // Read the response code, i.e.
        //
        // response ::= (4 byte int)
        //
        response = inputStream.readInt();

        // Read the length of the header, i.e.
        //
        // header ::= (4 byte int) [(n1) JSON Data]
        //
        length = inputStream.readInt();

        // A zero or negative length means no header. header stays null, and the message then has
        // no header map.
        if (length > 0) {
            // Read the raw header, i.e. the one that contains the header fields
            // of the HTTP response.
            header = new String(readBlock(length));
        }

        // Now, read the length of the response data, i.e.
        //
        // data ::= (4 byte int) [(n2) Data]
        //
        length = inputStream.readInt();

        // With no data block, data stays null. getAsResponse() then builds an empty body.
        if (length > 0) {
            // Read the data of the HTTP response.
            data = readBlock(length);
        }

        // Reset the recovery count and stop the watchdog immediately after the
        // reception of the response because otherwise we might falsely detect
        // an error during the validation of the server reply.
        watchdog.stop();
        recoveryCount = 0;

        // Check the received protocol version...
        if (version != API_VERSION) {
            throw new IOException(String.format(Locale.ENGLISH,
                    "Protocol API version mismatch. Expected %d but got %d", API_VERSION, version));
        }

        // Create the serial message that will be passed to the callback.
        SerialMessage message = new SerialMessage(response, header, data);

        if (callback != null) {
            callback.onMessageReceived(message);
        }

        return message;
    }

    /**
     * Read exactly the given number of bytes from the input stream.
     *
     * @param length
     *            number of bytes announced by the server
     * @return the bytes read
     * @throws IOException
     *             if an I/O exception occurs or the stream ends early
     */
    private byte[] readBlock(int length) throws IOException {
        // The maximum number of bytes to be read at once is, in principle, the
        // socket's read size, unless the remaining bytes are less than that
        // amount. The result grows with the bytes actually received.
        ByteArrayOutputStream out =
                new ByteArrayOutputStream(Math.min(length, DEFAULT_SOCKET_READ_SIZE));
        // Callers pass length > 0, so the chunk is never empty. Bluetooth uses 1 byte, Wi-Fi up to
        // 1024.
        byte[] chunk = new byte[Math.min(socketReadSize, length)];
        int totalRead = 0;
        while (totalRead < length) {
            // read() may return fewer bytes than asked, so the loop runs until exactly length
            // bytes arrive.
            int read = inputStream.read(chunk, 0, Math.min(chunk.length, length - totalRead));
            if (read < 0) {
                throw new EOFException("Unexpected end of stream");
            }
            out.write(chunk, 0, read);
            totalRead += read;

            // More incoming data...
            watchdog.update();
        }
        return out.toByteArray();
    }

    /**
     * Recover a broken Bluetooth or socket communication.
     * <p>
     * 
     * If no new connection can be established, the authenticated session is
     * removed through {@link SessionManager#removeSession(Session, boolean)
     * removeSession()}.
     * <p>
     */
    private void recover() {
        ProtostyleLog.e(TAG, "Trying to recover from a Bluetooth socket failur (try #%d)",
                recoveryCount);

        // Close the current socket and its related streams
        close();

        // Now try to optimistically get a new socket. Depending on the socket
        // error, we might not be able to retrieve a new socket successfully.
        if (btDevice != null) {
            try {
                ProtostyleLog.w(TAG, "**** RECOVERING (requesting a new BT socket) ****");
                btSocket =
                        btDevice.createRfcommSocketToServiceRecord(BluetoothHelper.IXLETEC_BT_UUID);
                ProtostyleLog.w(TAG, "**** RECOVERING (got new BT socket) ****");
                initStreams(btSocket, true);
                ProtostyleLog.w(TAG, "**** RECOVERING (socket replaced) ****");
            } catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Fatal error recovering a Bluetooth connection");

                // Unable to establish a new socket, so it's probably best to
                // drop this authenticated session
                BluetoothHelper.getInstance().closeSocket();

                // There might be no authenticated Bluetooth session at this point.
                Session session = SessionManager.getAuthenticatedSession();
                // Only a Bluetooth session is removed in this branch. The Wi-Fi branch removes any
                // authenticated session.
                if (session instanceof BluetoothSession) {
                    SessionManager.removeSession(session, false);
                }
            }
        } else // Trying to recover a Wi-Fi connection
        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) this.socketAddress;

            try {
                // Reconnects to the address and port saved at construction.
                this.socket = new Socket(socketAddress.getAddress(), socketAddress.getPort());
                initStreams(socket, true);
            } catch (IOException e) {
                ProtostyleLog.e(TAG, e, "Fatal error recovering a Socket connection");

                // Unable to establish a new socket, so it's probably best to
                // drop this authenticated session...
                BluetoothHelper.getInstance().closeSocket();

                // There might be no authenticated session at this point.
                Session session = SessionManager.getAuthenticatedSession();
                if (session != null) {
                    SessionManager.removeSession(session, false);
                }
            }
        }
    }

    @Override
    public void onProblemDetected() {
        // Close the current socket so that the blocked call fails; the actual
        // recovery is done during the transport call (see execute() method).
        if (!isInRecovery) {
            isInRecovery = true;
            recoveryCount++;

            ProtostyleLog.w(TAG, "**** RECOVERING (start) ****");

            // Closing the socket makes the blocked read or write throw IOException. execute()
            // catches it and recovers.
            if (btSocket != null) {
                IOUtil.quietClose(btSocket);
            } else if (socket != null) {
                IOUtil.quietClose(socket);
            }
        }
    }

    @Override
    public void onProblemResolved() {
        // We do nothing in here because we are already stopping the watchdog
        // right after the response to a request is received.
    }
};
