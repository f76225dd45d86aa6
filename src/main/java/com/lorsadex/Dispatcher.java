/*
 * Sends queued post data to the logging server over HTTP with OkHttp and reports the outcome as a
 * Result status. sendMessage runs three stages in order: canSend checks connectivity and the
 * user's network preferences, preparePost builds a JSON POST request, and tryToExecute sends it
 * synchronously and maps the HTTP code to a status. One Result object carries the status and the
 * request builder between the stages. Each later stage runs only if the one before left the status
 * at STATUS_OK.
 */
package com.lorsadex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.ixletec.protostyle.logging.LogEventsQueue;
import com.ixletec.protostyle.util.CollectionUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.List;

public class Dispatcher {
    private static final String TAG = "Dispatcher";
    
    /**
     * A single client is shared by every Dispatcher instance and every call.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();
    
    /**
     * If canSend or preparePost sets a non-OK status, that status is returned and no request is
     * made.
     */
    public Result sendMessage(Context context, PendingPostData pendingPostData) {
        ReynaLogger.v(TAG, "sendMessage<PendingPostData>");
        Result result = new Result();
        canSend(context, result);
        if (result.isOk()) {
            preparePost(pendingPostData, result);
            if (result.isOk()) {
                result = tryToExecute(result);
            }
        }
        return result;
    }
    
    /**
     * The status is reset to OK first, so a reused Result starts clean. The connection counts as
     * not connected when there is no active network or it is neither connected nor connecting. The
     * Wi-Fi-only preference rejects every non-Wi-Fi type. The blackout applies only to the mobile
     * and WiMAX types listed, so a Wi-Fi network inside the blackout window stays OK.
     */
    public static void canSend(Context context, Result result) {
        result.setStatus(Result.STATUS_OK);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            Preferences preferences = new Preferences(context);
            if (preferences.isWiFiOnly() && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                result.setStatus(Result.STATUS_NOT_CONNECTED);
            } else {
                // A null range means no blackout is configured.
                TimeRange blackout = preferences.getCellularDataBlackout();
                if (blackout != null) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                        case ConnectivityManager.TYPE_MOBILE_DUN:
                        case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        case ConnectivityManager.TYPE_MOBILE_MMS:
                        case ConnectivityManager.TYPE_MOBILE_SUPL:
                        case ConnectivityManager.TYPE_WIMAX:
                            if (blackout.contains(new Time())) {
                                result.setStatus(Result.STATUS_BLACKOUT);
                            }
                            break;
                    }
                }
            }
        } else {
            result.setStatus(Result.STATUS_NOT_CONNECTED);
        }
    }
    
    /**
     * When the header list is null or empty, the builder carries only the URL; preparePost always
     * passes null.
     */
    private static Request.Builder getRequestBuilder(String url, List<Pair<String, String>> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (!CollectionUtil.isEmpty(headers)) {
            for (Pair<String, String> pair : headers) {
                builder.addHeader(pair.first, pair.second);
            }
        }
        return builder;
    }
    
    /**
     * Any exception while building the request is recorded as a permanent error, and no request
     * builder is stored.
     */
    private void preparePost(PendingPostData pendingPostData, Result result) {
        ReynaLogger.v(TAG, "preparePost");
        try {
            Request.Builder builder = getRequestBuilder(LogEventsQueue.LOGGING_SERVER_URL, null);
            builder.post(getPostRequest(pendingPostData));
            result.setRequestBuilder(builder);
            result.setStatus(Result.STATUS_OK);
        } catch (Exception e) {
            ReynaLogger.e(TAG, "preparePost<PendingPostData>", e);
            result.setStatus(Result.STATUS_PERMANENT_ERROR);
        }
    }
    
    /**
     * The body is the post data's JSON list: two entries {"a":1} and {"b":2} produce [{"a":1},
     * {"b":2}].
     */
    private RequestBody getPostRequest(PendingPostData pendingPostData) {
        return RequestBody.create(MediaType.parse("application/json"), pendingPostData.getPostJSON());
    }
    
    /**
     * Any exception from building or executing the call is treated as temporary. The response body
     * is closed in finally even when status mapping throws.
     */
    private Result tryToExecute(Result result) {
        ReynaLogger.v(TAG, "tryToExecute");
        Response response = null;
        try {
            Request request = result.getRequestBuilder().build();
            response = httpClient.newCall(request).execute();
            updateResult(result, response.code());
        } catch (Exception e) {
            ReynaLogger.d(TAG, "tryToExecute", e);
            ReynaLogger.i(TAG, "tryToExecute: temporary error");
            result.setStatus(Result.STATUS_TEMPORARY_ERROR);
        } finally {
            if (response != null) {
                IOUtil.quietClose(response.body());
            }
        }
        
        return result;
    }
    
    /**
     * For example, 204 maps to OK, 301 and 404 to permanent, and 503 to temporary. Codes outside
     * 200–599, such as 100, are permanent.
     */
    protected static void updateResult(Result result, int statusCode) {
        ReynaLogger.v(TAG, "updateResult: " + statusCode);
        if (statusCode >= 200 && statusCode < 300) {
            // 2xx: 'OK'
            result.setStatus(Result.STATUS_OK);
        } else if (statusCode >= 300 && statusCode < 500) {
            // 3xx and 4xx: treated as permanent failures
            result.setStatus(Result.STATUS_PERMANENT_ERROR);
        } else if (statusCode >= 500 && statusCode < 600) {
            // 5xx: server error, may succeed later
            result.setStatus(Result.STATUS_TEMPORARY_ERROR);
        } else {
            // Unknown status: return a permanent failure and drop the message
            result.setStatus(Result.STATUS_PERMANENT_ERROR);
        }
    }
    
    /**
     * A mutable holder for one send attempt's status and, after preparePost succeeds, its request
     * builder.
     */
    public static class Result {
        
        /**
         * setStatus reads STATUS_OK and STATUS_NOT_CONNECTED as the lower and upper bounds of
         * valid codes.
         */
        public static int STATUS_OK = 0;
        public static int STATUS_PERMANENT_ERROR = 1;
        public static int STATUS_TEMPORARY_ERROR = 2;
        public static int STATUS_BLACKOUT = 3;
        public static int STATUS_NOT_CONNECTED = 4;
        
        private int status;
        private Request.Builder requestBuilder;
        
        /**
         * The status starts as 0, which is STATUS_OK.
         */
        public Result() {
        }
        
        public Result(int status) {
            setStatus(status);
        }
        
        public void setStatus(int status) {
            // For example, setStatus(5) throws and leaves the previous status unchanged.
            if (status < STATUS_OK || status > STATUS_NOT_CONNECTED) {
                throw new IllegalArgumentException("Unfamiliar status code: " + status);
            }
            this.status = status;
        }
        
        public int getStatus() {
            return status;
        }
        
        public boolean isOk() {
            return status == STATUS_OK;
        }
        
        public void setRequestBuilder(Request.Builder requestBuilder) {
            this.requestBuilder = requestBuilder;
        }
        
        /**
         * This stays null until preparePost succeeds; tryToExecute builds from it.
         */
        public Request.Builder getRequestBuilder() {
            return requestBuilder;
        }
        
    }
}
