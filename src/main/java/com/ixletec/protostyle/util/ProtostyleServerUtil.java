/*
 * Sends HTTP requests through OkHttp and checks device connectivity before server calls. Most
 * methods share the static httpClient and build requests with getRequestBuilder, which adds caller
 * headers and an optional Cookie header. Network failures are logged. Which of them are rethrown
 * differs by method, and the rest become a null response, a null token or a false result, so
 * callers must handle both outcomes. Connectivity checks use a ConnectivityManager fetched lazily
 * from the app context; before a context exists, checkNetwork passes and the boolean checks report
 * false. Returned Response objects and streams stay open, and closing their bodies is the caller's
 * job.
 */
package com.ixletec.protostyle.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.SessionManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides some HTTP utility methods.
 */
public class ProtostyleServerUtil {
    private static final String TAG = ProtostyleServerUtil.class.getSimpleName();
    private static String AUTHORIZATION_SERVER_HEADER_KEY = "WWW-Authenticate";
    private static String COOKIE_HEADER = "Cookie";
    private static String CSRF_HEADER = "x-csrf-token";
    private static String SET_COOKIE = "Set-Cookie";
    /**
     * Only the cookie with this name is taken from the OAuth sign-in response.
     */
    private static String OAUTH_COOKIE_NAME = "connect.sid";

    /**
     * Filled by getConnectivityManager on the first lookup that finds a non-null app context.
     */
    private static ConnectivityManager connectivityManager = null;

    /**
     * Serializes sign-in requests.
     */
    private static Object lock = new Object();

    /**
     * The shared OkHttp client.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static Response getAuthenticatedResponse(String cookie, String url,
                                                    List<Pair<String, String>> additionalHeaders) throws IOException {
        // Local sessions skip checkNetwork and can reach their URL with no active network; for
        // other sessions a missing network throws ConnectException before any request is built.
        if (!(SessionManager.getAuthenticatedSession() instanceof LocalSession)) {
            checkNetwork();
        }
        Response response = null;
        try {
            Request.Builder requestBuilder = getRequestBuilder(url, cookie, additionalHeaders);
            Request request = requestBuilder.build();
            Call call = httpClient.newCall(request);
            response = call.execute();
        } catch (UnknownHostException e) {
            ProtostyleLog.e(TAG, e, "Unknown host. Please make sure your device is connected to the network.");
            throw e;
        } catch (SocketException e) {
            ProtostyleLog.e(TAG, e, "Socket exception while trying to connect");
            throw e;
        } catch (SSLException e) {
            ProtostyleLog.e(TAG, e, "SSL exception while trying to connect");
            throw e;
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Error getting content");
        }
        return response;
    }

    /**
     * @param authenticationCode the authenticationCode
     * @param idToken            the ID token
     * @param url                the OAuth end-point URL
     * @return the OAuth session cookie, or null if it can't be obtained
     */
    public static String getOAuthServerToken(String authenticationCode, String idToken, String url) throws IOException, AuthenticationException {
        // Runs before the argument check, so with no network a ConnectException is thrown even
        // when the code or token is null.
        checkNetwork();
        String cookie = null;
        if (authenticationCode != null && idToken != null) {
            Request.Builder requestBuilder = getRequestBuilder(url, null, null);
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("authCode", authenticationCode);
                postBody.put("idToken", idToken);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), postBody.toString());
                requestBuilder.post(body);
                Request request = requestBuilder.build();
                // A separate client with an accept-all CookieManager, so cookies set by the
                // response land in cm's store, where the success branch reads them.
                OkHttpClient client = new OkHttpClient();
                CookieManager cm = new CookieManager();
                cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                client.setCookieHandler(cm);
                Response serverResponse = client.newCall(request).execute();
                try {
                    if (!serverResponse.isSuccessful()) {
                        int responseCode = serverResponse.code();
                        ProtostyleLog.e(TAG, "Expected a 200 response, but got code %s", responseCode);
                        Context context = Protostyle.getAppContext();
                        // Both 500 and 401 are reported as a missing account; any other non-2xx
                        // code, e.g. 503 or 404, is reported as service unavailable. The response
                        // body text goes into the exception.
                        if (responseCode == 500 || responseCode == 401) {
                            throw new AuthenticationException(context != null ? context.getString(R.string.missing_account_error) : "Account could not be found.", responseCode, serverResponse.body().string());
                        } else {
                            throw new AuthenticationException(context != null ? context.getString(R.string.service_unavailable_error) : "Service unavailable.", responseCode, serverResponse.body().string());
                        }
                    } else {
                        // Pick the session cookie out of the received cookies.
                        List<HttpCookie> cookies = cm.getCookieStore().getCookies();
                        // Only the first cookie named connect.sid is used, formatted for a request
                        // header: a value abc gives "connect.sid=abc". If none is present, a
                        // successful response still yields null.
                        if (cookies != null) {
                            for (HttpCookie httpCookie : cookies) {
                                if (OAUTH_COOKIE_NAME.equals(httpCookie.getName())) {
                                    cookie = String.format(Locale.US, "%s=%s", OAUTH_COOKIE_NAME, httpCookie.getValue());
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    // Runs on both branches, after the body has already been read for the
                    // exception message.
                    IOUtil.quietClose(serverResponse.body());
                }
            } catch (UnknownHostException e) {
                ProtostyleLog.e(TAG, e, "Unknown host. Please make sure your device is connected to the network.");
                throw e;
            } catch (SocketException e) {
                ProtostyleLog.e(TAG, e, "Socket exception while trying to connect");
                throw e;
            } catch (SSLException e) {
                ProtostyleLog.e(TAG, e, "SSL exception while trying to connect");
                throw e;
            } catch (IOException e) {
                ProtostyleLog.e(TAG, e, "Error getting content");
            } catch (JSONException e) {
                ProtostyleLog.e(TAG, e, "Error wrapping the content in a JSON");
            }
        } else {
            ProtostyleLog.e(TAG, "Expected authentication code and ID token, but some (or all) were null");
        }
        return cookie;
    }

    /**
     * @param confirmationEndPoint   The OAuth confirmation end point URL.
     * @param jwtToken               The auth token of the user.
     * @return true if confirmOauth succeeds, false otherwise.
     */
    public static boolean confirmOAuthServerToken(String confirmationEndPoint, String jwtToken) throws IOException, AuthenticationException {
        boolean valid = false;
        // An empty token returns false without a request. An empty endpoint logs and returns
        // false, and only after both checks is the network checked.
        if (StringUtil.isEmpty(jwtToken)) {
            // Nothing to confirm without a token.
        } else {
            if (StringUtil.isEmpty(confirmationEndPoint)) {
                ProtostyleLog.e(TAG, "Expected a valid OAuth confirmation end point URL");
            } else {
                checkNetwork();

                // The JWT goes into the cookie slot, so it is sent verbatim as the Cookie header
                // value.
                Request.Builder requestBuilder = getRequestBuilder(confirmationEndPoint, jwtToken, null);
                try {
                    Request request = requestBuilder.get().build();
                    Response serverResponse = httpClient.newCall(request).execute();
                    if (serverResponse != null) {
                        try {
                            // Any 2xx status counts as confirmed; the body is never read, only
                            // closed.
                            valid = serverResponse.isSuccessful();
                        } finally {
                            IOUtil.quietClose(serverResponse.body());
                        }
                    }
                } catch (UnknownHostException e) {
                    ProtostyleLog.e(TAG, e, "Unknown host. Please make sure your device is connected to the network.");
                    throw e;
                } catch (SocketException e) {
                    ProtostyleLog.e(TAG, e, "Socket exception while trying to connect");
                    throw e;
                } catch (SSLException e) {
                    ProtostyleLog.e(TAG, e, "SSL exception while trying to connect");
                    throw e;
                } catch (IOException e) {
                    ProtostyleLog.e(TAG, e, "Error getting content");
                }
            }
        }
        return valid;
    }

    /**
     * Get an InputStream that goes to the server and handles authentication cookies
     */
    public static InputStream getAuthenticatedInputStream(String cookie, String url) throws IOException {
        InputStream is = null;
        Response response = getAuthenticatedResponse(cookie, url, null);
        if (response != null) {
            // Only 401 is treated as failure: its body is closed and null returned. Any other
            // status, e.g. 404 or 500, yields that response's body stream, which the caller must
            // close.
            if (response.code() == 401) {
                IOUtil.quietClose(response.body());
            } else {
                is = response.body().byteStream();
            }
        }
        return is;
    }

    /**
     * An empty email or password is rejected with a plain Exception before any request is built,
     * so neither check touches the network.
     */
    public static String getAuthenticationToken(String email, String password, String url) throws Exception {
        String authToken = null;
        if (StringUtil.isEmpty(email)) {
            throw new Exception("Please enter email address.");
        }
        if (StringUtil.isEmpty(password)) {
            throw new Exception("Please enter password.");
        }
        Request.Builder requestBuilder = getRequestBuilder(url, null, null);
        FormEncodingBuilder formsBuilder = new FormEncodingBuilder();
        formsBuilder.add("email", email);
        formsBuilder.add("password", password);
        Request request = requestBuilder.post(formsBuilder.build()).build();
        try {
            // The lock is held across the request and the reading of its response, so a concurrent
            // sign-in waits until this one has finished.
            synchronized (lock) {
                Response response = httpClient.newCall(request).execute();
                try {
                    if (response.isSuccessful()) {
                        // The raw Set-Cookie header value becomes the token; a 2xx response
                        // without that header is an error.
                        String cookieValue = response.header(SET_COOKIE);
                        if (cookieValue != null) {
                            // success!
                            authToken = cookieValue;
                        } else {
                            throw new Exception("Expected a cookie in the header.");
                        }
                    } else {
                        // The server's body text becomes the message, e.g. a body "denied" gives
                        // "Error: denied.".
                        throw new Exception(String.format("Error: %s.", response.body().string()));
                    }
                } finally {
                    IOUtil.quietClose(response.body());
                }
            }
        } catch (UnknownHostException e) {
            ProtostyleLog.e(TAG, e, "Error signing in. Please make sure your device is connected to the network.");
            throw e;
        } catch (ConnectException e) {
            ProtostyleLog.e(TAG, e, "Error signing in (%s).", e.getMessage());
            throw e;
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Error signing in");
            throw e;
        }
        return authToken;
    }

    /**
     * No connectivity check is made, and the CSRF header is added only when a token is given.
     * Apart from an unknown host, IOExceptions, including refused connections, are logged and give
     * a null response.
     */
    public static Response getHttpPostResponse(String url, String cookie, String csrfToken, String mediaType,
                                               String postData, List<Pair<String, String>> additionalHeaders) throws Exception {
        Request.Builder requestBuilder = getRequestBuilder(url, cookie, additionalHeaders);
        if (csrfToken != null) {
            requestBuilder.addHeader(CSRF_HEADER, csrfToken);
        }
        Request request = requestBuilder.post(RequestBody.create(MediaType.parse(mediaType), postData)).build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (UnknownHostException e) {
            ProtostyleLog.e(TAG, e, "Error signing in. Please make sure your device is connected to the network.");
            throw e;
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Error getting content");
        }
        return response;
    }

    /**
     * Handles errors like getHttpPostResponse but sends a DELETE with no body.
     */
    public static Response getHttpDeleteResponse(String url, String cookie, String csrfToken,
                                                 List<Pair<String, String>> additionalHeaders) throws Exception {
        Request.Builder requestBuilder = getRequestBuilder(url, cookie, additionalHeaders);
        if (csrfToken != null) {
            requestBuilder.addHeader(CSRF_HEADER, csrfToken);
        }
        Request request = requestBuilder.delete().build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
        } catch (UnknownHostException e) {
            ProtostyleLog.e(TAG, e, "Error signing in. Please make sure your device is connected to the network.");
            throw e;
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Error getting content");
        }
        return response;
    }

    /**
     * Plain GET with no cookie or extra headers; returns null on IOExceptions other than an
     * unknown host.
     */
    public static Response getHttpGetResponse(String url) throws Exception {
        Response response = null;
        try {
            Request.Builder requestBuilder = getRequestBuilder(url, null, null);
            Request request = requestBuilder.build();
            response = httpClient.newCall(request).execute();
        } catch (UnknownHostException e) {
            ProtostyleLog.e(TAG, e, "Error signing in. Please make sure your device is connected to the network.");
            throw e;
        } catch (IOException e) {
            ProtostyleLog.e(TAG, e, "Error getting content");
        }
        return response;
    }

    /**
     * @param url       the URL
     * @param cookie    an optional auth cookie
     * @param headers   an optional list of headers (key,value)
     * @return a request builder with the given headers and cookie added
     */
    private static Request.Builder getRequestBuilder(String url, String cookie, List<Pair<String, String>> headers) {
        // Caller headers are appended in list order, then the cookie; addHeader appends rather
        // than replaces, so a Cookie pair in headers plus a cookie argument sends two Cookie
        // headers.
        Request.Builder builder = new Request.Builder().url(url);
        if (!CollectionUtil.isEmpty(headers)) {
            for (Pair<String, String> header : headers) {
                builder.addHeader(header.first, header.second);
            }
        }
        if (cookie != null) {
            builder.addHeader(COOKIE_HEADER, cookie);
        }
        return builder;
    }

    /**
     * Checks the Wi-Fi network itself, whether or not it is the active one; false when no
     * ConnectivityManager is available.
     */
    public static boolean isOnWifi() {
        boolean connected = false;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = wifiInfo != null && wifiInfo.isConnected();
        }
        return connected;
    }

    /**
     * Separates having no active network from having one that is unavailable or disconnected.
     * Without an app context there is no manager, and the check passes silently.
     */
    public static void checkNetwork() throws ConnectException {
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null) {
                throw new ConnectException("No network");
            } else if (!netInfo.isAvailable() || !netInfo.isConnected()) {
                throw new ConnectException("No network connectivity");
            }
        }
    }

    /**
     * Same conditions as checkNetwork reported as a boolean, except that a missing manager yields
     * false instead of passing.
     */
    public static boolean isDeviceOnline() {
        boolean online = false;
        ConnectivityManager cm = getConnectivityManager();
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                online = true;
            }
        }
        return online;
    }

    /**
     * Returns the WWW-Authenticate header, or null for a null response or when the header is
     * absent.
     */
    public static String get401Reason(Response response) {
        return response != null ? response.header(AUTHORIZATION_SERVER_HEADER_KEY) : null;
    }

    /**
     * Tries again on each call until the app context exists, then keeps the first manager
     * obtained.
     */
    private static ConnectivityManager getConnectivityManager() {
        if (connectivityManager == null && Protostyle.getAppContext() != null) {
            connectivityManager = (ConnectivityManager) Protostyle.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
}
