/*
 * Connects to a network target by building one OkHttp POST of the approval JSON to the target's
 * host and port attributes and re-sending it every attemptsInterval while isConnecting stays true.
 * A 200 carrying a token returns it; a 200 without one or any 5xx fires onConnectionError and
 * returns null; other codes retry. IOException is not caught here, so a failed request leaves
 * call() with the exception instead of retrying. The base class supplies isConnecting and
 * attemptsInterval and receives the returned token.
 */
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

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * ConnectionTargetConnector implementation for NetworkConnectionTarget objects
 */
public class NetworkTargetConnector extends BaseConnectionTargetConnector {

    private static final String TAG = NetworkTargetConnector.class.getSimpleName();

    public NetworkTargetConnector(ConnectionTarget target) {
        super(target, DEFAULT_INTERVAL, DEFAULT_TIMEOUT);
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
            String serverIP = connectionTarget.getAttribute(BaseConnectionTarget.HOST_KEY);
            // Throws NumberFormatException if the port attribute is missing or not numeric; the
            // build methods store it with String.valueOf, so targets made there hold a number.
            int serverPort = Integer.parseInt(connectionTarget.getAttribute(BaseConnectionTarget.PORT_KEY));
            String jsonData = String.format(Locale.ENGLISH, APPROVAL_JSON_REQ,
                    DeviceInfo.getOwnerNameAndModel(), DeviceInfo.getShortDeviceID());

            // The request is built once and reused; each loop pass creates a new call from it.
            Request.Builder reqBuilder = new Request.Builder()
                    .url(String.format(Locale.ENGLISH, APPROVAL_END_PORT, serverIP, serverPort));
            reqBuilder.post(RequestBody.create(MediaType.parse("application/json"), jsonData));
            Request request = reqBuilder.build();

            OkHttpClient client = new OkHttpClient();
            Response response = null;

            while (isConnecting.get()) {
                try {
                    response = client.newCall(request).execute();
                    if (response != null) {
                        int statusCode = response.code();
                        // A 200 reply with a token returns it. Without a token (or with a null
                        // one), the error callback fires and the method returns null.
                        if (statusCode == 200) {
                            // The body is read fully into a string before parsing; the finally
                            // block then closes it.
                            String responseContent = response.body().string();
                            if (! StringUtil.isEmpty(responseContent)) {
                                JSONObject json = new JSONObject(responseContent);
                                if (!json.isNull(KEY_TOKEN)) {
                                    return json.getString(KEY_TOKEN);
                                }
                            }

                            ProtostyleLog.e(TAG, "Expected a token, but got null");
                            callback.onConnectionError(connectionTarget, "Internal error. Missing token.", null);
                            return null;
                        } else if (statusCode >= 500) {
                            callback.onConnectionError(connectionTarget, "Internal error", null);
                            return null;
                        }
                    }
                } finally {
                    // Runs on the return paths too, so the body is closed even when the token is
                    // returned.
                    if (response != null) {
                        IOUtil.quietClose(response.body());
                    }
                }

                try {
                    // Interrupts are ignored, so retrying ends only when isConnecting turns false
                    // or a return is reached.
                    Thread.sleep(attemptsInterval);
                } catch (InterruptedException e) {
                    // ignore
                }
            }

            // if we get to this point is because isConnecting was set to false
            return null;
        }
    }
}
