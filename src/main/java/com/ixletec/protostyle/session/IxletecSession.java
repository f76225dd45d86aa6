/*
 * Models a session signed in to an Ixletec server account stored in Android's AccountManager. The
 * host, auth token and CSRF token are read lazily from the account, keyed by the session id,
 * whenever they are found empty. Each is then cached through its setter. Loads go through
 * ProtostyleServerUtil with the token. A missing stream, a null response or a 401 response removes
 * the session from SessionManager and raises AuthenticationException. end() clears the token, id
 * and host before the parent teardown.
 */
package com.ixletec.protostyle.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Pair;

import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.AccountUtil;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class IxletecSession extends AbstractSession {

    /**
     * Header name paired with the auth token in getAuthenticationPayload().
     */
    private static String // static start
    COOKIE_HEADER = "Cookie";

    public IxletecSession() {
        super();
    }

    public IxletecSession(IxletecHost host) {
        super();
        if (host != null) {
            // Only the host's domain is kept. A null host leaves the host unset, so getHost()
            // later resolves it from the account.
            setHost(host.getDomain());
        }
    }

    /* Overrides */
    @Override
    public void end() {
        // Clears the cached credentials and id so nothing from this account stays on the object
        // after it ends.
        setAuthToken(null);
        setId(null);
        setHost(null);
        super.end();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public String getURIScheme() {
        return "https";
    }

    @Override
    public String getHost() {
        String host = super.getHost();

        // An empty host triggers a lookup. resolveHostFromAccount() stores the result, so later
        // calls return the cached value.
        if (StringUtil.isEmpty(host)) {
            Account account = getAccount();

            if (account != null) {
                host = resolveHostFromAccount(account);
            }
        }

        return host;
    }

    protected String resolveHostFromAccount(Account account) {
        AccountManager manager = getAccountManager();
        String host = AccountUtil.getHost(manager, account);
        // Falls back to the production domain when the account has no host; LocalSession overrides
        // this method without that fallback.
        host = host != null ? host : IxletecHost.PRODUCTION.getDomain();
        setHost(host);
        return host;
    }

    @Override
    public String getAuthToken() {
        String authToken = super.getAuthToken();

        if (StringUtil.isEmpty(authToken)) {
            // Looked up by session id and cached. If the account also has no token, the lookup
            // repeats on every call.
            authToken = AccountUtil.getToken(getId());
            setAuthToken(authToken);
        }

        return authToken;
    }

    @Override
    public String getCSRFToken() {
        String csrfToken = super.getCSRFToken();
        if (StringUtil.isEmpty(csrfToken)) {
            // Same lazy lookup and caching as getAuthToken(), keyed by the session id.
            csrfToken = AccountUtil.getCSRFToken(getId());
            setCSRFToken(csrfToken);
        }

        return csrfToken;
    }

    @Override
    public Account getAccount() {
        return getAccount(getId());
    }

    public static Account getAccount(String accountId) {
        AccountManager manager = getAccountManager();

        if (manager != null) {
            // Only accounts of type "com.ixletec" whose name equals the id exactly; null when no
            // app context is available.
            Account[] accounts = manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE);

            if (!ArrayUtil.isEmpty(accounts)) {
                for (Account account : accounts) {
                    if (ObjectUtil.areEqual(accountId, account.name)) {
                        return account;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public boolean canCache() {
        return true;
    }

    /* Helpers */
    protected static AccountManager getAccountManager() {
        Context context = Protostyle.getAppContext();
        // Returns null before an application context is available, which makes getAccount() return
        // null.
        return context == null ? null : AccountManager.get(context);
    }

    @Override
    public InputStream getInputStream(URL url) throws IOException,
            AuthenticationException {
        InputStream stream = null;
        try {

            if (url != null) {
                String path = url.toString();
                // A null stream is treated as an authentication failure: the session is removed
                // and AuthenticationException is thrown. A null url skips the load and returns
                // null.
                stream = ProtostyleServerUtil.getAuthenticatedInputStream(getAuthToken(), path);

                if (stream == null) {
                    SessionManager.removeSession(this, false);
                    throw new AuthenticationException();
                }
            }
        }
        catch (ConnectException ce) {
            throw (ce);
        }

        return stream;
    }

    @Override
    public Response getResponse(URL url, List<Pair<String, String>> headers) throws IOException, AuthenticationException {
        Response response = null;

        try {
            if (url != null) {
                String path = url.toString();
                response = ProtostyleServerUtil.getAuthenticatedResponse(getAuthToken(), path,
                        headers);
                // Code -1 marks a missing response. Both that case and HTTP 401 close any body,
                // remove the session and throw. Any other status, including other errors, is
                // returned to the caller.
                int code = response != null ? response.code() : -1;
                if (response != null && code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return response;
                }
                else {
                    if (response != null) {
                        IOUtil.quietClose(response.body());
                    }
                    SessionManager.removeSession(this, false);
                    throw new AuthenticationException();
                }
            }
        }
        catch (ConnectException ce) {
            throw (ce);
        }

        // Reached only when url is null.
        return null;
    }

    @Override
    public Pair<String, String> getAuthenticationPayload() {
        // Returns null when getAuthToken() yields null; otherwise pairs the Cookie header with the
        // stored authToken field.
        return getAuthToken() != null ? new Pair<String, String>(COOKIE_HEADER, authToken) : null;
    }

}
