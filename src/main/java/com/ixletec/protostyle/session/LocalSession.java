/*
 * Connects to a desktop on the local network over plain HTTP, using the local account id. start()
 * builds an OkHttpClient with five-second read and write timeouts, then pings the desktop on a
 * background thread. If the ping fails or does not return 200, the session is dropped from
 * SessionManager. Every request carries the auth token as an access_token query parameter, added
 * by appendQueryAuthToken() before the call goes to the parent loaders or the client. mapUrl()
 * turns the {{baseurl}} placeholder into the scheme and host.
 */
package com.ixletec.protostyle.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Pair;

import com.ixletec.protostyle.account.AccountUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalSession extends IxletecSession {

    private static final String TAG = LocalSession.class.getSimpleName();

    public static String ACCOUNT_ID = "ixletec@local";

    /**
     * Matches the literal text {{baseurl}}; quoting keeps the braces from being read as regex
     * syntax.
     */
    private static Pattern BASE_URL_PATTERN = java.util.regex.Pattern.compile(
            java.util.regex.Pattern.quote("{{baseurl}}"));

    private static String BASE_URL = "%s://%s";

    /**
     * Takes the scheme, the host and the token, in that order.
     */
    protected static String PING_PATH = "%s://%s/api/devices/ping?access_token=%s";

    private static final int READ_WRITE_SEC_TIMEOUT = 5;

    /**
     * Exists only between start() and end(). getResponse(URL, String) and the ping use it, so both
     * need a started session.
     */
    private OkHttpClient httpClient;

    public LocalSession() {
        setId(ACCOUNT_ID);
        setHost(null);
    }

    @Override
    public void start() {
        // The parent start runs first, then the client is built, and the ping comes last because
        // it needs the client, the host and the token.
        super.start();
        httpClient = new OkHttpClient();
        httpClient.setReadTimeout(READ_WRITE_SEC_TIMEOUT, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(READ_WRITE_SEC_TIMEOUT, TimeUnit.SECONDS);
        pingDesktop();
    }

    @Override
    public void end() {
        httpClient = null;
        super.end();
    }

    @Override
    public boolean canCache() {
        return false;
    }

    @Override
    public boolean isAutoLogin() {
        return false;
    }

    @Override
    public String getURIScheme() {
        return "http";
    }

    @Override
    public String mapUrl(String url) {
        String baseUrl = String.format(Locale.ENGLISH, BASE_URL, getURIScheme(), getHost());
        Matcher matcher = BASE_URL_PATTERN.matcher(url);
        return matcher.replaceFirst(baseUrl);
    }

    @Override
    protected String resolveHostFromAccount(Account account) {
        AccountManager manager = getAccountManager();
        // Unlike IxletecSession there is no production-domain fallback, so the host stays null if
        // the account has none.
        setHost(AccountUtil.getHost(manager, account));
        return host;
    }

    @Override
    public String getAvatarURL() {
        return null;
    }

    @Override
    public Response getResponse(URL url, List<Pair<String, String>> headers) throws IOException, AuthenticationException {
        // The token is added to the query here, and the parent still passes it to
        // ProtostyleServerUtil as well.
        url = new URL(appendQueryAuthToken(url, getAuthToken()));
        return super.getResponse(url, headers);
    }

    public int getResponse(URL url, String methodName) throws IOException {
        url = new URL(appendQueryAuthToken(url, getAuthToken()));
        Request.Builder builder = new Request.Builder().url(url);
        Request request = null;
        // Only PUT and DELETE build a request, each with the URL text as a text/plain body. Any
        // other method makes no call and returns -1.
        if ("PUT".equalsIgnoreCase(methodName)) {
            request = builder.put(RequestBody.create(MediaType.parse("text/plain"), url.toString())).build();
        }
        else if ("DELETE".equalsIgnoreCase(methodName)) {
            request = builder.delete(RequestBody.create(MediaType.parse("text/plain"), url.toString())).build();
        }

        if (request != null) {
            Response response = httpClient.newCall(request).execute();
            if (response != null) {
                try {
                    // The status code is read and the body is closed in finally, so the connection
                    // is released before the method returns.
                    return response.code();
                }
                finally {
                    IOUtil.quietClose(response.body());
                }
            }
        }
        return -1;
    }
    
    
    
    @Override
    public InputStream getInputStream(URL url) throws IOException, AuthenticationException {
        url = new URL(appendQueryAuthToken(url, getAuthToken()));
        return super.getInputStream(url);
    }

    @Override
    public boolean isSupportingComments() {
        return false;
    }

    public static String appendQueryAuthToken(URL url, String authToken)
            throws MalformedURLException {
        String urlString = null;

        // With token t, a URL with query x=1 gains &access_token=t, and a URL with no query gains
        // ?access_token=t. A URL whose query already contains access_token=t is left unchanged;
        // that check is a substring match.
        if (url != null && !StringUtil.isEmpty(authToken)) {
            String query = url.getQuery();
            urlString = url.toString();
            String auth = "access_token=" + authToken;

            if (query != null) {
                // only pad on the auth token if it isn't there
                if (query.indexOf(auth) < 0) {
                    urlString += "&" + auth;
                }
            }
            else {
                urlString += "?" + auth;
            }
        }
        else {
            // A null or empty token returns the URL text unchanged, and a null URL returns null.
            urlString = url != null ? url.toString() : null;
        }

        return urlString;
    }

    /**
     * When a session is started, this will check to see if our session is still good.
     */
    protected void pingDesktop() {
        // The URL is built on the calling thread; the request runs on a new thread so that start()
        // does not block.
        final String url = String.format(Locale.ENGLISH, PING_PATH, getURIScheme(), getHost(),
                getAuthToken());
        new Thread(new Runnable() {

            @Override
            public void run() {
                Request request = new Request.Builder().url(url).build();
                Response response = null;
                try {
                    response = httpClient.newCall(request).execute();
                    int code = response.code();
                    // Any status other than 200, or any exception including a timeout, removes the
                    // session without re-throwing.
                    if (code != 200) {
                        ProtostyleLog.e(TAG, "Bad response from the desktop. Got %d", code);
                        SessionManager.removeSession(LocalSession.this, false);
                    }
                }
                catch (Exception e) {
                    ProtostyleLog.e(TAG, e, "Failed pinging the desktop");
                    SessionManager.removeSession(LocalSession.this, false);
                }
                finally {
                    if (response != null) {
                        IOUtil.quietClose(response.body());
                    } // if
                }
            }
        }).start();
    }
}
