/*
 * Shows the splash screen and reads the installed version and device details. It starts loading
 * through checkLoginState, which records on first run that a login is needed and then calls
 * loadMainContent; the loading flag lets only one LoadContentRunnable be queued until it is reset.
 * On each resume, parsePrototypeLink turns any share link in the intent into a pending LinkSession
 * and starts fetching its share URL through the shared ApiClient. Scanned codes take the same path
 * through handleScannedLink and are opened by showPendingPrototype. When a session with an
 * account, or a local session, is removed, signOut revokes its token, resets login state and
 * restarts this screen.
 */
package com.ixletec.ixletec.player;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletec.ixletec.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import android.support.v4.content.LocalBroadcastManager;

import com.google.zxing.integration.android.IntentResult;
import com.ixletec.ixletec.player.account.AccountState;
import com.ixletec.ixletec.player.account.Checklist;
import com.ixletec.ixletec.player.setting.SettingsActivity;
import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.PermissionsConstants;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.logging.user.UserAuthEventName;
import com.ixletec.protostyle.session.AuthServiceType;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.OAuthSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionListener;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.session.oauth.OAuthFactory;
import com.ixletec.protostyle.util.CryptoUtil;
import com.ixletec.protostyle.util.DeviceInfo;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

public class MainActivity extends Activity implements View.OnClickListener, SessionListener {

    // Constants
    private static String TAG = MainActivity.class.getSimpleName();
    private static String ACTION_OPEN = "open";
    private static String AUTH_FAILED_EXTRA = "401";
    /**
     * The first %s takes the host and the second takes the whole link path, including its leading
     * type letter.
     */
    private static String SHARE_URL_FORMAT = "https://%s/api/share/%s?xml=0.5";
    /**
     * Formatted once at class load, so it holds the LinkSession scheme and host followed by a
     * slash; handleScannedLink matches it as a plain substring.
     */
    private static String BASE_URL_FORMAT = String.format(Locale.ENGLISH, "%s://%s/", LinkSession.SCHEME, LinkSession.HOST);
    /**
     * The other substring that handleScannedLink accepts in a scanned code.
     */
    private static String HOST_PREFIX = "share.example/";
    private static String DATE_FORMAT = "yyyy-MM-dd kk:mm:ss";
    /**
     * Shared by every instance. getApiClient creates it on first use, and the onDestroy of the last
     * instance alive closes it and sets it back to null.
     */
    private static ApiClient apiClient;
    /**
     * Counts instances between onCreate and onDestroy; when it drops to zero in onDestroy,
     * apiClient is closed.
     */
    private static int liveInstances;

    // Fields
    private Animation pulseAnimation;
    /**
     * True when started with no action or with ACTION_MAIN. Only then does the activity listen for
     * session changes and log the app state on destroy.
     */
    private boolean fromLauncher;
    private AccountManager accountManager;
    private BroadcastReceiver loginReceiver;
    /**
     * The session built from the intent's share link on resume. It is null when there is no link
     * or when SessionManager already holds that session.
     */
    private Session pendingItem;
    /**
     * Set while a load is queued or running, so taps and resumes do not queue a second one;
     * getLoadingFlag exposes it to other classes.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    // Functions
    public static AccountManager getAccountManager(MainActivity activity) {
        return activity.accountManager;
    }

    /**
     * Empty messages are dropped; otherwise the message is posted to the UI thread, so callers on
     * a worker thread can use this.
     */
    public static void showMessage(final MainActivity activity, final String msg) {
        if (!StringUtil.isEmpty(msg)) {
            activity.runOnUiThread(new ShowMessageRunnable(activity, msg));
        }
    }

    public static Session getPendingItem(MainActivity activity) {
        return activity.pendingItem;
    }

    /**
     * Hands the pending link session to SessionManager as not user initiated, then forgets it;
     * does nothing when none is pending.
     */
    public static void clearPendingItem(MainActivity activity) {
        if (activity.pendingItem != null) {
            SessionManager.pushSession(activity.pendingItem, false);
            activity.pendingItem = null;
        }
    }

    public static AtomicBoolean getLoadingFlag(MainActivity activity) {
        return activity.loading;
    }

    public static Animation getPulseAnimation(MainActivity activity) {
        return activity.pulseAnimation;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Does nothing while the tabs screen is active. An authenticated session with a non-empty id
     * opens the tabs; one with an empty id is removed instead.
     */
    public static void openTabsIfLoggedIn(MainActivity activity) {
        if (!TabsActivity.isActive) {
            Session account = SessionManager.getAuthenticatedSession();
            if (account != null) {
                String username = account.getId();
                if (!StringUtil.isEmpty(username)) {
                    activity.startActivity(new Intent(activity, TabsActivity.class));
                } else {
                    SessionManager.removeSession(account, false);
                }
            }
        }
    }

    public static BroadcastReceiver clearLoginReceiver(MainActivity activity) {
        activity.loginReceiver = null;
        return null;
    }

    /**
     * Creates the shared client on first call with the library's application context, under the
     * class lock so two threads cannot both create one.
     */
    public static ApiClient getApiClient() {
        synchronized (MainActivity.class) {
            if (apiClient == null) {
                apiClient = new ApiClient(Protostyle.getAppContext());
            }
        }

        return apiClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getApiClient and the library read this context, so it is set before anything else.
        Protostyle.setAppContext(this);
        liveInstances++;
        // Register for application lifecycle callbacks
        LifecycleTracker tracker = LifecycleTracker.getInstance();
        // This is registered on every onCreate, and onPause unregisters it when the activity is
        // finishing or is being recreated for a configuration change.
        getApplication().registerActivityLifecycleCallbacks(tracker.callbacks);

        super.onCreate(savedInstanceState);

        // Load the content view
        setContentView(R.layout.main);

        // Detect and save application startup mode
        String action = getIntent().getAction();
        this.fromLauncher = ((action == null) || Intent.ACTION_MAIN.equals(action));

        // Set the default preferences
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, false);

        this.accountManager = AccountManager.get(this);

        // Subscribe to the login/auth related events
        if (this.loginReceiver == null) {
            // Listens only on the local broadcast bus for AccountState.ACTION_CHANGED; onDestroy
            // unregisters it.
            this.loginReceiver = new LoginReceiver(this);
            IntentFilter intentFilter = new IntentFilter(AccountState.ACTION_CHANGED);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.loginReceiver,
                    intentFilter);
        }

        // Get the app version and log
        AppInfo appInfo = AppInfo.getInstance();
        // A missing package only logs the error; the version code may then stay null, and the
        // build line shows 0.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appInfo.versionCode = packageInfo.versionCode;
            appInfo.versionName = packageInfo.versionName;
            ProtostyleLog.setAppVersionName(appInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            ProtostyleLog.e(TAG, e, "Failed to get the installed version");
        }

        // Log the device details
        try {
            // Any failure while collecting device details is logged and startup continues.
            DeviceInfo.collect(this);
        }
        catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Failed to collect device info");
        }
        ProtostyleLog.logMiscEvent("appState", null, null);

        // Setup the loading text
        TextView loadingText = (TextView)findViewById(R.id.loadingText);
        loadingText.setText(R.string.loading);
        loadingText.setClickable(true);
        loadingText.setOnClickListener(this);

        // Set default version info
        String version = "0";
        // Multiplying by 1000L does the math in long, so a code of 1500000000 becomes
        // 1500000000000 ms without int overflow.
        if (appInfo.versionCode != null) {
            // The version code holds the build time in seconds
            version = DateFormat.format(DATE_FORMAT, appInfo.versionCode * 1000L).toString();
        }

        TextView versionText = (TextView)findViewById(R.id.versionText);
        // Gives two lines: the version name, then the build date, each with a label from
        // resources.
        versionText.setText(String.format("%s: %s\n%s: %s", getText(R.string.version),
                appInfo.versionName, getText(R.string.build), version));

        ImageView imageView = (ImageView)findViewById(R.id.splashImage);
        imageView.setClickable(true);
        imageView.setOnClickListener(this);

        checkLoginState();
    }

    @Override
    public void onClick(View v) {
        // The splash image and the loading text both retry loading, but only when no load is
        // already in progress.
        switch (v.getId()) {
            case R.id.splashImage:
            case R.id.loadingText:
            {
                if (!loading.get()) {
                    checkLoginState();
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Init the pulse animation instance
        pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);

        // Listen for session changes when started from the launcher
        if (this.fromLauncher) {
            // onDestroy removes this listener, so sessionRemoved and the sign-out it can trigger
            // apply only to launcher starts.
            SessionManager.addSessionsListener(this);
        }

        // Check for a prototype link and handle it if valid
        pendingItem = parsePrototypeLink(this, getIntent());
        // A link that SessionManager already holds is not kept as pending, so resuming with the
        // same intent does not queue it twice.
        if (SessionManager.containsSession(pendingItem)) {
            pendingItem = null;
        }

        // Check for an IntentExtra to forward an issue to the user
        Bundle bundle = getIntent().getExtras();
        // The extra is removed after the toast so later resumes with the same intent do not show
        // it again.
        if ((bundle != null) && bundle.getBoolean(AUTH_FAILED_EXTRA)) {
            Toast.makeText(this, R.string.authentication_failed_toast, Toast.LENGTH_LONG).show();
            getIntent().removeExtra(AUTH_FAILED_EXTRA);
        }

        loadMainContent();
    }

    /**
     * Returns null when the intent has no data or its scheme and host are not LinkSession's.
     * Otherwise it returns a LinkSession carrying either a share URL or an error message. For a
     * path of /pAB the slash is dropped and the URL uses pAB. A path of just / or an empty path
     * sets the malformed-link error.
     */
    private static LinkSession parsePrototypeLink(Context context, Intent intent) {
        LinkSession prototypeItem = null;
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            String host = data.getHost();
            if (LinkSession.SCHEME.equals(scheme) && LinkSession.HOST.equals(host)) {
                String path = data.getPath();
                prototypeItem = new LinkSession();
                if (!StringUtil.isEmpty(path)) {
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                        if (path.length() == 0) {
                            // Error case with an empty path after the slash
                            ProtostyleLog.logMiscEvent("link", null, null);
                            prototypeItem.setError(context.getResources()
                                    .getString(R.string.malformed_prototype_link));
                            return prototypeItem;
                        }
                    }

                    final Session selectedAccount;
                    String hostUrl = null;

                    // The path is non-empty here, so charAt(0) is in range; its first letter picks
                    // where the host comes from.
                    switch (path.charAt(0)) {
                        case 'x':
                            selectedAccount = SessionManager.getAuthenticatedSession();
                            // Only an authenticated IxletecSession that is not a LocalSession
                            // supplies the host; otherwise the link gets the not-online error.
                            if ((selectedAccount instanceof IxletecSession) &&
                                    !(selectedAccount instanceof LocalSession)) {
                                hostUrl = selectedAccount.getHost();
                            }
                            break;

                        case 'p':
                            // Links starting with p always use the production domain, whatever
                            // session is signed in.
                            hostUrl = IxletecHost.PRODUCTION.getDomain();
                            break;

                        default: {
                            // Unsupported link type
                            break;
                        }
                    }

                    if (hostUrl != null) {
                        String url = String.format(SHARE_URL_FORMAT, hostUrl, path);
                        prototypeItem.setUrl(url);

                        // Clear the intent data now that it's incorporated
                        intent.setData(null);
                        ProtostyleLog.logMiscEvent("link", null, null);

                        // The fetch starts as soon as the link is parsed, before the session is
                        // pushed or shown.
                        getApiClient().fetch(url);
                    } else {
                        // No host is available for this link
                        prototypeItem.setError(context
                                .getString(R.string.shared_link_while_not_online_error));
                    }
                } else {
                    // Error case with an empty path
                    ProtostyleLog.logMiscEvent("link", null, null);
                    prototypeItem.setError(context.getString(R.string.malformed_prototype_link));
                }
            }
        }

        return prototypeItem;
    }

    /**
     * Accepts a scanned code only if it contains HOST_PREFIX or BASE_URL_FORMAT; anything else
     * shows the scan toast. The text after the last slash becomes the path of a new LinkSession
     * URI and goes through parsePrototypeLink. An equal session already held is removed first,
     * then the new one is pushed as user initiated and passed to showPendingPrototype.
     */
    public static void handleScannedLink(final Activity activity, IntentResult result) {
        String link = result.getContents();
        if ((activity == null) || (!link.contains(HOST_PREFIX) && !link.contains(
                BASE_URL_FORMAT))) {
            Toast.makeText(activity, R.string.scan_a_prototype_code_toast, Toast.LENGTH_LONG)
                    .show();

        } else {
            // A code ending in /xAB keeps xAB. A code ending in a slash leaves an empty string,
            // and nothing more happens.
            link = link.substring(link.lastIndexOf("/") + 1);
            if (link.length() > 0) {
                Uri.Builder uriBuilder = new Uri.Builder().scheme(LinkSession.SCHEME)
                        .authority(LinkSession.HOST);
                uriBuilder.appendPath(link);
                Intent intent = new Intent();
                intent.setData(uriBuilder.build());
                LinkSession prototypeItem = parsePrototypeLink(activity, intent);
                if (prototypeItem != null) {
                    if (SessionManager.containsSession(prototypeItem)) {
                        SessionManager.removeSession(prototypeItem, true);
                    }
                    SessionManager.pushSession(prototypeItem, true);

                    showPendingPrototype(activity);
                }
            }
        }
    }

    /**
     * Looks only at SessionManager's current session and returns false if it is not a LinkSession.
     * Otherwise it shows the session's error on the UI thread, or starts ProtostyleActivity with
     * its address and an empty name, and returns true in both cases.
     */
    public static boolean showPendingPrototype(Activity activity) {
        boolean launched = false;
        Session item = SessionManager.getSession();
        if (item instanceof LinkSession) {
            if (item.hasError()) {
                CharSequence message = item.getError();
                activity.runOnUiThread(new ShowErrorRunnable(activity, message));
            } else {
                Intent intent = new Intent(activity, ProtostyleActivity.class);
                intent.putExtra(ProtostyleActivity.uriExtra, ((LinkSession) item).getAddress());
                intent.putExtra(ProtostyleActivity.nameExtra, "");
                activity.startActivity(intent);
            }
            launched = true;
        }
        return launched;
    }

    @Override
    protected void onPause() {
        // onResume always runs before onPause and loads this animation, so it is set here.
        pulseAnimation.cancel();

        // Unregister for activity lifecycle callbacks if finishing, or if recreated, as the new
        // instance registers them again
        if (isFinishing() || isChangingConfigurations()) {
            getApplication().unregisterActivityLifecycleCallbacks(LifecycleTracker.getInstance().callbacks);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Once stopped, the label asks for a tap, which onClick turns into a new load when none is
        // running.
        super.onStop();

        ((TextView) findViewById(R.id.loadingText)).setText(R.string.tap_to_load);
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; clearing the field keeps it from being
        // unregistered twice.
        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
            loginReceiver = null;
        }

        if (fromLauncher) {
            // Log this event
            ProtostyleLog.logMiscEvent("appState", null, null);
        }

        // The shared client is closed when the last instance alive is destroyed. Close failures
        // are ignored, and the null lets getApiClient rebuild it.
        if (--liveInstances == 0 && apiClient != null) {
            try {
                apiClient.close();
            } catch (Exception ex) {
                // ignore
            }
            apiClient = null;
        }

        // Sessions not marked persistent are dropped when this screen is destroyed; the sessions
        // listener is removed only after this loop.
        for (Session item : SessionManager.getAllSessions()) {
            if (!item.isPersistent()) {
                SessionManager.removeSession(item, false);
            }
        }
        SessionManager.removeSessionsListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        // Only the settings item is handled here; any other item goes to the default handling.
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The additional permissions request completes the Google sign-in regardless of resultCode.
        if (requestCode == AccountConstants.REQ_OAUTH_ADDITIONAL_PERMISSIONS) {
            // Need to finish the authentication sequence
            OAuthFactory.getService(AuthServiceType.GOOGLE).onPostConnection();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        if (requestCode == PermissionsConstants.PERMISSION_REQUEST_CONTACTS) {
            // Reset the activity to give it a chance to properly initialize
            // after requesting permissions
            loading.set(false);
            // The flag must be cleared first; otherwise loadMainContent would see a load in
            // progress and queue nothing.
            loadMainContent();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Additions need no action; only removals matter to this screen.
     */
    @Override
    public final void sessionAdded(Session item, boolean userInitiated) {
    }

    @Override
    public final void sessionRemoved(Session item, boolean userInitiated) {
        // Only sessions with an account, or local sessions, are signed out; other removed sessions
        // are ignored.
        if (item.getAccount() != null || item instanceof LocalSession) {
            signOut(item, userInitiated);
        }
    }

    /**
     * Invalidates the cached access token, or, when none is cached, a token made by encrypting the
     * session id with the auth key. A LocalSession also loses its local token, and its account is
     * removed in a background task. It then records that a login is needed, resets the saved
     * checklist and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP. A sign-out the user did
     * not start is logged and flagged, so the next resume shows the authentication-failed toast.
     */
    public final void signOut(Session session, boolean userInitiated) {
        Account account = session.getAccount();
        if (account != null) {
            String authToken = accountManager
                    .peekAuthToken(account, "access");
            if (authToken == null) {
                authToken = CryptoUtil
                        .encrypt(this, session.getId(),
                                AccountConstants.AUTH_KEY_SECRET.toCharArray());
            }
            accountManager
                    .invalidateAuthToken("com.ixletec", authToken);
            if (session instanceof LocalSession) {
                accountManager.setUserData(account, "local_authtoken", null);
                new RemoveAccountTask(this).execute(account);
            }
        }

        if (session instanceof OAuthSession) {
            ((OAuthSession) session).signOut();
        }

        // commit writes synchronously, so the flag is stored before the restart below.
        SharedPreferences preferences = getSharedPreferences("need-login", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("need-login", true)
                .commit();

        Checklist checklist = AccountState.getInstance().checklist;
        checklist.reset();
        checklist.save();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!userInitiated) {
            ProtostyleLog.logUserAuthEvent(UserAuthEventName.LOG_OUT, session.getId(), "401");
            intent.putExtra(MainActivity.AUTH_FAILED_EXTRA, true);
        }

        startActivity(intent);
    }

    /**
     * Start the application loading process
     **/
    private void checkLoginState() {
        // Initial login state
        SharedPreferences preferences = getSharedPreferences("need-login", Context.MODE_PRIVATE);
        // The key is added only when absent, so a value already saved, such as the one signOut
        // writes, is kept; apply stores it asynchronously.
        boolean containsKey = preferences.contains("need-login");
        if (!containsKey) {
            preferences.edit().putBoolean("need-login", true)
                    .apply();
        }
        loadMainContent();
    }

    private void loadMainContent() {
        // getAndSet checks and sets in one atomic step, so at most one runnable is queued until
        // the flag is cleared.
        if (!loading.getAndSet(true)) {
            runOnUiThread(new LoadContentRunnable(this));
        }
    }
}
