package com.ixletec.protostyle.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.session.BluetoothSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.session.USBSession;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.CryptoUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class used for account management.
 * 
 */
public class AccountUtil {

    /** Class enclosing name, used for logging. */
    private static final String TAG = AccountUtil.class.getSimpleName();

    /**
     * Group 1 captures the text between the single quotes after window._csrf=, so a page
     * containing window._csrf='abc' yields abc. An empty value does not match, because at least
     * one character is required.
     */
    private static Pattern CSRF_PATTERN = Pattern.compile("window\\._csrf='([^']+)'");
    /**
     * Builds only scheme and host, with no path, so the request goes to the root page of the
     * session host.
     */
    private static String INDEX_URL_FORMAT = "%s://%s";
    /**
     * The longest wait for the CSRF lookup is 5000 ms, which is 5 seconds.
     */
    private static final long QUERY_TIMEOUT = 5000L;

    /**
     * Get the account associated with the specified ID.
     * 
     * @param accountId
     *            the account ID
     * 
     * @return the account if it exists; null otherwise
     */
    public static Account getAccount(String accountId) {
        Account account;
        Context context = Protostyle.getAppContext();
        
        // Without an application context no AccountManager can be obtained, so the lookup reports
        // no account instead of failing.
        if (context == null) {
            account = null;
        }
        else {
            AccountManager manager = AccountManager.get(context);
            account = getAccount(manager, accountId);
        }

        return account;
    }

    /**
     * Get the account associated with the specified ID.
     * 
     * @param manager
     *            the account manager
     * @param accountId
     *            the account ID
     * 
     * @return the account if it exists; null otherwise
     */
    public static Account getAccount(AccountManager manager, String accountId) {
        // A null manager gives null. Only accounts of ACCOUNT_TYPE are searched.
        if (manager != null) {
            Account[] accounts = manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
            if (!ArrayUtil.isEmpty(accounts)) {
                // The account name serves as the account ID. The first account whose name matches
                // is returned.
                for (Account a : accounts) {
                    // Finding out if the given account is correct
                    if (ObjectUtil.areEqual(accountId, a.name)) {
                        return a;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get the specified user data of an account.
     * 
     * @param accountId
     *            the account ID
     * @param key
     *            the key to get the data for.
     * 
     * @return The user data if it exists; null otherwise
     */
    public static String getUserData(String accountId, String key) {
        String userData = null;
        Context context = Protostyle.getAppContext();

        if (context != null) {
            AccountManager manager = AccountManager.get(context);
            Account account = AccountUtil.getAccount(manager, accountId);
            if (account != null) {
                userData = manager.getUserData(account, key);
            }
        }

        return userData;
    }

    /**
     * Get a token for the specified account-associated service.
     * 
     * @param accountId
     *            the account ID
     * @return the API call token
     */
    public static String getToken(String accountId) {
        String token = null;
        Context context = Protostyle.getAppContext();

        if (context != null) {
            AccountManager manager = AccountManager.get(context);
            Account account = AccountUtil.getAccount(manager, accountId);
            if (account != null) {
                String authToken;

                // Fetching the token saved in the account manager
                if (LocalSession.ACCOUNT_ID.equals(accountId) || USBSession.ACCOUNT_ID.equals(accountId)
                        || BluetoothSession.ACCOUNT_ID.equals(accountId)) {
                    authToken = manager.getUserData(account, AccountConstants.KEY_LOCAL_AUTHTOKEN);
                }
                else {
                    // peekAuthToken only reads the cached token. It never contacts the
                    // authenticator, so it yields null when nothing is cached.
                    authToken = manager.peekAuthToken(account, AccountConstants.DEFAULT_TOKEN_TYPE);
                }

                // Decrypting the token for use
                if (!StringUtil.isEmpty(authToken)) {
                    token = CryptoUtil.decrypt(context, authToken, AccountConstants.AUTH_KEY_SECRET.toCharArray());
                }
            }
        }

        return token;
    }

    /**
     * Get the CSRF token expected be sent in API requests. This method does not cache nor store
     * the CSRF token.
     * 
     * @param accountId
     *            the account ID
     * 
     * @return the CSRF token; null if not found
     */
    public static String getCSRFToken(String accountId) {
        Session session = SessionManager.getAuthenticatedSession();
        if (session != null) {
            // The fetch runs on its own thread so that the wait can be bounded by QUERY_TIMEOUT.
            // If the wait times out, that thread is left running and its result is discarded.
            FutureTask<String> futureTask = new FutureTask<String>(new CSRFCallable(session));
            Thread thread = new Thread(futureTask);
            thread.start();

            try {
                return futureTask.get(QUERY_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            catch (Exception exception) {
                ProtostyleLog.e(TAG, exception, "Error while getting a CSRF token");
            }
        }
        return null;
    }

    /**
     * Get the host associated with the provided account.
     * 
     * @param manager
     *            the account manager
     * @param account
     *            the account
     * 
     * @return the host
     */
    public static String getHost(AccountManager manager, Account account) {
        String host = null;

        // The stored service configuration takes precedence. With defaultIfError set to false, a
        // missing or unparsable configuration gives null, which leads to the DOMAIN_KEY fallback
        // below.
        ServiceConfiguration config = ServiceConfiguration.fromJSON(manager.getUserData(account,
                AccountConstants.SERVICE_CONFIGURATION), false);
        if (config != null) {
            host = config.getHost();
        }

        if (host == null) {
            host = manager.getUserData(account, AccountConstants.DOMAIN_KEY);
        }

        return host;
    }

    /**
     * Loads the index page of the session host and extracts the CSRF token from it.
     */
    private static class CSRFCallable implements Callable<String> {
        private Session session;

        public CSRFCallable(Session session) {
            this.session = session;
        }

        @Override
        public String call() throws Exception {
            String indexURL = String.format(INDEX_URL_FORMAT, session.getURIScheme(), session.getHost());

            InputStream indexIS = session.getInputStream(new URL(indexURL));
            String indexPage = IOUtil.read(indexIS);

            // extracting the CSRF token
            Matcher m = CSRF_PATTERN.matcher(indexPage);

            // Only the first occurrence is used. Null means the page carries no token.
            if (m.find()) {
                return m.group(1);
            }
            else {
                return null;
            }
        }
    }
}
