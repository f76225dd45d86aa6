/*
 * Starts the start screen as a signed-in user, opens settings from its options menu and checks the
 * settings screen end to end under Robolectric. Signing in here means adding an account of the
 * app's account type and clearing the need-login flag. Each started activity is recorded so the
 * teardown can finish it, and all sessions are removed afterwards. The tests check the preference
 * keys and the log-out row's font, and that the account and attribution rows open their screens.
 * They also check that switches reach the library and the live session, and that log out ends the
 * session and returns to the start screen.
 */
package com.ixletec.ixletec.player.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.MainActivity;
import com.ixletec.ixletec.player.widget.BlingFonts;
import com.ixletec.ixletec.player.widget.FontType;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the start screen of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the activities this test started, in start order, kept for the teardown.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    /**
     * Runs after each test: pauses, stops and destroys every started activity, then removes every
     * session SessionManager reports.
     */
    @After
    public void closeScreensAndSignOut() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        for (Session s : SessionManager.getAllSessions()) {
            SessionManager.removeSession(s, false);
        }
    }

    /**
     * setup runs create, start and resume; the controller is recorded before the looper is idled
     * so teardown can reach it even if an idle assert fails later.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity signedInStartScreen() {
        // The account is added with no password and no user data; only its name and account type
        // are needed here.
        AccountManager.get(app).addAccountExplicitly(new Account("demo@example.com", AccountConstants.ACCOUNT_TYPE),
                null, null);
        // Cleared so that, with the account above, the start screen ends up with an authenticated
        // session; the log-out test expects this flag set back to true.
        app.getSharedPreferences(AccountConstants.NEED_LOGIN_PREF, 0).edit()
                .putBoolean(AccountConstants.NEED_LOGIN_PREF, false).commit();
        return start(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /** The last activity of the given type that was started, of all started since the last call. */
    private Intent lastStarted(Class<?> type) {
        Intent found = null;
        Intent next;
        // Drains Robolectric's queue of started intents, so a later call sees only starts made
        // after this one; intents without a component are skipped.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        assertNotNull("started " + type.getSimpleName(), found);
        return found;
    }

    /**
     * The menu click only records an intent, since Robolectric does not launch activities by
     * itself, so the settings activity is started here with that very intent.
     */
    private PreferenceFragment openSettings(MainActivity startScreen) {
        assertTrue(shadowOf(startScreen).clickMenuItem(R.id.action_settings));
        SettingsActivity settings = start(SettingsActivity.class, lastStarted(SettingsActivity.class));
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensFromTheStartScreenMenuAndShowsItsPreferences() {
        PreferenceFragment fragment = openSettings(signedInStartScreen());

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> keys = new ArrayList<String>();
        // Collects the key of every adapter row in list order; the loop below checks presence
        // only, not order.
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(((Preference) adapter.getItem(i)).getKey());
        }
        for (String key : new String[]{SettingsActivity.autoRefreshKey, SettingsActivity.pollKey,
                SettingsActivity.pollIntervalKey, SettingsActivity.autoRotateKey, SettingsActivity.scalingKey,
                SettingsActivity.downsampleBitmapsKey, SettingsActivity.newOverlayActionKey,
                SettingsActivity.videoRecordingTimeKey, SettingsActivity.videoRestartPrototypeKey,
                SettingsActivity.videoRecordTouchPointsKey, SettingsActivity.videoRecordingQualityKey,
                SettingsActivity.accountSettingsKey, SettingsActivity.revokeAndDisconnectKey,
                SettingsActivity.logOutKey, SettingsActivity.attributionsKey}) {
            assertTrue(key + " in " + keys, keys.contains(key));
        }
        int logOut = keys.indexOf(SettingsActivity.logOutKey);
        // The row view is built through the adapter, as the list shows it, so its title reflects
        // the screen's own binding.
        TextView title = (TextView) adapter.getView(logOut, null, list).findViewById(android.R.id.title);
        assertEquals("Log out", title.getText().toString());
        // assertSame requires the very typeface instance BlingFonts hands out, not merely an equal
        // one.
        assertSame(BlingFonts.getTypeface(FontType.TITLE), title.getTypeface());

        AccountSettingsActivityTest.click(fragment, SettingsActivity.accountSettingsKey);
        // The account row must have started AccountSettingsActivity; lastStarted fails the test
        // otherwise.
        lastStarted(AccountSettingsActivity.class);

        AccountSettingsActivityTest.click(fragment, SettingsActivity.attributionsKey);
        // The attributions row opens a dialog whose first ListView holds a WebView as row 0, and
        // that view must have loaded an http or https address.
        ListView page = AccountSettingsActivityTest.find(
                (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        WebView webView = (WebView) page.getAdapter().getView(0, null, page);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http"));
    }

    @Test
    public void changedSwitchesReachTheLibraryAndTheSession() {
        MainActivity startScreen = signedInStartScreen();
        Session session = SessionManager.getAuthenticatedSession();
        assertTrue(session instanceof IxletecSession);
        // Polling starts enabled on the session the start screen set up.
        assertTrue(session.isPollingEnabled());
        // Downsampling is turned off in the library first, so the click below has to turn it on.
        Protostyle.getInstance().setDownsamplingEnabled(false);
        PreferenceFragment fragment = openSettings(startScreen);

        AccountSettingsActivityTest.click(fragment, SettingsActivity.downsampleBitmapsKey);
        assertTrue(Protostyle.getInstance().isDownsamplingEnabled());
        // The same click must also store true in the default shared preferences under its key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.downsampleBitmapsKey, false));

        AccountSettingsActivityTest.click(fragment, SettingsActivity.pollKey);
        // The poll switch must reach the session object taken before settings opened, not only the
        // stored preference.
        assertFalse(session.isPollingEnabled());
    }

    @Test
    public void logOutRemovesTheSessionAndReturnsToTheStartScreenWithoutTheToast() {
        MainActivity startScreen = signedInStartScreen();
        // The session's id is the account name added at sign-in.
        assertEquals("demo@example.com", SessionManager.getAuthenticatedSession().getId());
        PreferenceFragment fragment = openSettings(startScreen);

        AccountSettingsActivityTest.click(fragment, SettingsActivity.logOutKey);

        assertNull(SessionManager.getAuthenticatedSession());
        assertTrue(app.getSharedPreferences(AccountConstants.NEED_LOGIN_PREF, 0)
                .getBoolean(AccountConstants.NEED_LOGIN_PREF, false));
        // The way back to the start screen must carry FLAG_ACTIVITY_CLEAR_TOP.
        Intent back = lastStarted(MainActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Starting that intent after a deliberate log out must not show the authentication-failed
        // toast.
        start(MainActivity.class, back);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.authentication_failed_toast)));
    }
}
