package com.ixletec.protostyle.discovery;

import com.ixletec.protostyle.util.DeviceInfo;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class USBTargetConnector extends BaseConnectionTargetConnector
{
    private static final String TAG = USBTargetConnector.class.getSimpleName();

    /**
     * Ports tried are PORT_START + k * PORT_INTERVAL for k from 0 to PORT_TRIALS - 1, that is
     * 35500, 35510 and 35520.
     */
    private static final int PORT_START = 35500;
    private static final int PORT_TRIALS = 3;
    private static final int PORT_INTERVAL = 10;
    /**
     * Connect timeout in milliseconds, given to the OkHttpClient in call().
     */
    private static final int CONNECT_TIMEOUT = 2500;

    public USBTargetConnector(ConnectionTarget target, long attemptsInterval, long timeout)
    {
        super(target, attemptsInterval, timeout);
    }

    public USBTargetConnector(ConnectionTarget target)
    {
        this(target, DEFAULT_INTERVAL, DEFAULT_TIMEOUT);
    }

    /**
     * Returns a new callable bound to this callback; the current port is a local of call(), so no
     * two callables share it.
     */
    protected Callable<String> createConnectionCallable(ConnectionTargetCallback callback)
    {
        return new ConnectionCallable(callback);
    }

    private class ConnectionCallable implements Callable<String>
    {
        private ConnectionTargetCallback callback;

        public ConnectionCallable(ConnectionTargetCallback callback)
        {
            this.callback = callback;
        }

        public String call()
                throws Exception
        {
            int port = PORT_START;
            // The body is formatted once and reused on every port; only the URL is rebuilt when
            // the port changes.
            String jsonReq = String.format(Locale.ENGLISH, APPROVAL_JSON_REQ,
                                           DeviceInfo.getOwnerNameAndModel(),
                                           DeviceInfo.getShortDeviceID());
            Request.Builder rb = new Request.Builder().
                    url(String.format(Locale.ENGLISH, APPROVAL_END_PORT, "127.0.0.1", port));
            rb.post(RequestBody.create(MediaType.parse("application/json"), jsonReq));
            Request request = rb.build();
            OkHttpClient httpClient = new OkHttpClient();
            httpClient.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            Response response = null;
            // isConnecting is checked only between attempts; once it is cleared the loop ends and
            // call() returns null.
            while (isConnecting.get()) {
                ProtostyleLog.i(TAG, "USB connector: Attempting connection to port %d", port);
                try {
                    response = httpClient.newCall(request).execute();
                    if (response != null) {
                        int status = response.code();
                        if (status == 200) {
                            String respBody = response.body().string();
                            if (!StringUtil.isEmpty(respBody)) {
                                JSONObject resultJO = new JSONObject(respBody);
                                if (!resultJO.isNull(KEY_TOKEN)) {
                                    // The winning port is stored as a string attribute on the
                                    // target before the token is returned.
                                    connectionTarget.setAttribute(BaseConnectionTarget.PORT_KEY, String.valueOf(
                                            port));
                                    return resultJO.getString(KEY_TOKEN);
                                }
                            }
                            // Reached when a 200 reply has an empty body or no token field, or a null one.
                            ProtostyleLog.e(TAG, "Expected a token, but got null");
                            callback.onConnectionError(connectionTarget,
                                                       "Internal error. Missing token.", null);
                            return null;
                        }
                        else if (status >= 500) {
                            callback.onConnectionError(connectionTarget, "Internal error", null);
                            return null;
                        }
                    }
                }
                catch (SocketTimeoutException timeoutEx) {
                    // The last port is 35500 + 2 * 10 = 35520, so only 35500 and 35510 advance.
                    // For example, a timeout on 35510 moves straight to 35520, and continue skips
                    // the sleep.
                    if (port < PORT_START + (PORT_TRIALS - 1) * PORT_INTERVAL) {
                        port += PORT_INTERVAL;
                        rb = new Request.Builder().
                                url(String.format(Locale.ENGLISH, APPROVAL_END_PORT, "127.0.0.1",
                                                  port));
                        rb.post(RequestBody.create(MediaType.parse("application/json"), jsonReq));
                        request = rb.build();
                        continue;
                    }
                    // A timeout on the last port wraps back to 35500; the loop then sleeps
                    // attemptsInterval before starting another sweep.
                    port = PORT_START;
                    rb = new Request.Builder().
                            url(String.format(Locale.ENGLISH, APPROVAL_END_PORT, "127.0.0.1",
                                              port));
                    rb.post(RequestBody.create(MediaType.parse("application/json"), jsonReq));
                    request = rb.build();
                }
                catch (ConnectException connectEx) {
                    if (port < PORT_START + (PORT_TRIALS - 1) * PORT_INTERVAL) {
                        port += PORT_INTERVAL;
                        rb = new Request.Builder().
                                url(String.format(Locale.ENGLISH, APPROVAL_END_PORT, "127.0.0.1",
                                                  port));
                        rb.post(RequestBody.create(MediaType.parse("application/json"), jsonReq));
                        request = rb.build();
                        continue;
                    }
                    // A refused connection on the last port ends the search: the ConnectException
                    // propagates out of call().
                    throw connectEx;
                }
                finally {
                    // This runs on every exit from the try, including the continue and return
                    // paths.
                    if (response != null) {
                        IOUtil.quietClose(response.body());
                    }
                }

                try {
                    // Waits between attempts on the same port or between sweeps; an interrupt only
                    // cuts the wait short.
                    Thread.sleep(attemptsInterval);
                }
                catch (InterruptedException interruptedEx) {
                    // Nothing to see. Just move on
                }
            }
            return null;
        }
    }
}
