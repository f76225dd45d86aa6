/*
 * Robolectric tests drive the start screen, MainActivity, through launches, share links, scanned
 * codes and a refused session, and check which screen it starts next and which session
 * SessionManager holds. Each test first stores account state through the shadowed AccountManager
 * and shared preferences, sometimes after starting a local company or desktop HTTP server. It then
 * builds screens with start(), which records each controller. tearDown winds down those
 * controllers, cancels the application timer, removes every session and stops any server. next()
 * takes one intent off the application's queue of started activities, so assertNull(next()) shows
 * that nothing further was started.
 */
package com.ixletec.ixletec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.account.AccountAuthenticator;
import com.ixletec.ixletec.player.account.SignInActivity;
import com.ixletec.ixletec.player.setting.SettingsActivity;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.CryptoUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.ProtostyleServerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.CompanyServer;
import stubs.server.DesktopServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every account in these tests is added under this type; the launcher test registers an
     * authenticator for it.
     */
    private static final String TYPE = AccountConstants.ACCOUNT_TYPE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric shadow of this manager adds authenticators and accounts directly, with no
     * system sign-in flow.
     */
    private final AccountManager accounts = AccountManager.get(app);
    /**
     * Holds each controller built through start() or added by hand, so tearDown can destroy it and
     * no screen outlives its test.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    /**
     * Servers started by pairWithDesktop and signInToCompany; they stay null in tests that start
     * none, which tearDown checks before stopping them.
     */
    private DesktopServer desktop;
    private CompanyServer company;

    @Before
    public void noTabsOpen() {
        // A tabs screen that an earlier test left open would keep the start screen from opening one
        TabsActivity.isActive = false;
    }

    @After
    public void tearDown() throws Exception {
        // Screens are wound down before the timer is cancelled, because their pause is what starts
        // it.
        for (ActivityController<MainActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // The pause would count the app as gone to the background, in a later test
        ((IxletecApplication) app).cancelTimer();
        // Without this, a session pushed or signed in here would still be the current session when
        // the next test starts.
        for (Session session : SessionManager.getAllSessions()) {
            SessionManager.removeSession(session, true);
        }
        if (desktop != null) {
            desktop.stop();
        }
        if (company != null) {
            company.stop();
        }
    }

    @Test
    public void launcherStartShowsVersionAndSignsInWithoutAccount() {
        // Registers the account type with no account under it, the state of a fresh install.
        shadowOf(accounts).addAuthenticator(TYPE);
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        // The expected build line formats a fixed millisecond value with DateFormat instead of
        // spelling it out, so it follows the test machine's time zone.
        assertEquals("version: 1.0\nbuild: " + DateFormat.format("yyyy-MM-dd kk:mm:ss", 1797465600000L),
                ((TextView) main.findViewById(R.id.versionText)).getText().toString());
        // With no account, launching starts no other screen by itself.
        assertNull(next());

        // The system asks the authenticator, whose answer opens sign-in
        Intent signIn = new AccountAuthenticator(app).addAccount(null, TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        // The intent from the authenticator opens SignInActivity and asks it for the "access"
        // token type.
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("access", signIn.getStringExtra(SignInActivity.authTokenTypeExtraKey));

        // Sign-in ends with the account added
        shadowOf(accounts).addAccount(new Account("demo@example.com", TYPE));
        // Running the main looper lets the start screen react to the new account: it opens the
        // tabs and authenticates a session named after the account.
        idle();
        assertEquals(TabsActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("demo@example.com", SessionManager.getAuthenticatedSession().getId());
    }

    @Test
    public void desktopAccountOpensTheTabsOnItsLocalSessionAndTheMenuOpensSettings() throws Exception {
        // The desktop account must exist before the screen starts, since the screen reads it while
        // starting.
        pairWithDesktop();
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(SessionManager.getAuthenticatedSession() instanceof LocalSession);
        assertEquals(TabsActivity.class.getName(), next().getComponent().getClassName());
        // Only the tabs were started; the settings screen comes only from the menu below.
        assertNull(next());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void invalidatedSessionSignsOutToTheStartScreenWithOneToast() throws Exception {
        // The stored token is one the company server refuses on the first request.
        String host = signInToCompany("connect.sid=expired");
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(TabsActivity.class.getName(), next().getComponent().getClassName());

        // The server refuses the session
        try {
            // The refused request throws AuthenticationException and, as a side effect, signs out:
            // the start screen is started again and the need-login flag is set.
            SessionManager.getAuthenticatedSession().getResponse(new URL("https://" + host + "/"), null);
            fail();
        } catch (AuthenticationException expected) {
            // signed out
        }
        Intent back = next();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // This is the same flag that signedIn() cleared before the screen started.
        assertTrue(app.getSharedPreferences("need-login", 0).getBoolean("need-login", false));

        // Built by hand from the intent the sign-out started, so it is added to screens for
        // tearDown.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, back).setup();
        screens.add(screen);
        assertEquals(app.getString(R.string.authentication_failed_toast), ShadowToast.getTextOfLatestToast());
        // A pause and resume of the same screen must not show the toast again, so the count stays
        // at 1.
        screen.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareLinkOpensThePlayerOnTheSignedInServer() throws Exception {
        // A null token makes signInToCompany sign in by password against the server.
        String host = signInToCompany(null);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ixletec://share/x1")));
        Intent player = next();
        assertEquals(ProtostyleActivity.class.getName(), player.getComponent().getClassName());
        String url = player.getStringExtra(ProtostyleActivity.uriExtra);
        // The player's address keeps the share id x1 from the link, puts it under the signed-in
        // host's /api/share/, and adds the xml=0.5 query.
        assertEquals("https://" + host + "/api/share/x1?xml=0.5", url);

        // The player reads that share with its passcode
        LinkSession link = (LinkSession) SessionManager.getSession();
        // The passcode matches the x1=passcode entry written in shares.properties, so the share's
        // index.xml is served.
        link.setAuthToken("passcode");
        assertEquals("<protostyle/>", IOUtil.read(link.getInputStream(new URL(url))));
    }

    @Test
    public void badLinksAndCodesShowTheirErrors() {
        // A link with nothing after share/ is refused as malformed.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("ixletec://share/")));
        assertEquals(app.getString(R.string.malformed_prototype_link), ShadowToast.getTextOfLatestToast());

        // A well-formed link with no signed-in session shows the not-online error instead of
        // opening the player.
        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("ixletec://share/x1")));
        assertEquals(app.getString(R.string.shared_link_while_not_online_error),
                ShadowToast.getTextOfLatestToast());

        // Scanned text that is not a link to a share only shows a toast.
        MainActivity.handleScannedLink(main, scan("not a prototype"));
        assertEquals(app.getString(R.string.scan_a_prototype_code_toast), ShadowToast.getTextOfLatestToast());
        // None of the three cases above started any screen.
        assertNull(next());
    }

    @Test
    public void scannedCodeOpensLikeALink() {
        // The session is pushed directly and no server is started; this test only checks the
        // address handed to the player.
        IxletecSession server = new IxletecSession();
        server.setId("demo@example.com");
        server.setHost("127.0.0.1:1");
        SessionManager.pushSession(server, true);
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));

        // Only the share id x7 is taken from the scanned address; the host comes from the
        // signed-in session.
        MainActivity.handleScannedLink(main, scan("https://share.example/x7"));
        Intent player = next();
        assertEquals(ProtostyleActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://127.0.0.1:1/api/share/x7?xml=0.5", player.getStringExtra(ProtostyleActivity.uriExtra));
    }

    @Test
    public void aStartScreenRecreatedByARotationStopsTrackingTheAppOnceItFinishes() {
        // Built outside start(), so this test winds the screen down itself.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // Recreating stands for a rotation: the first instance is destroyed and a new one created.
        screen.recreate();
        screen.get().finish();
        screen.pause().stop().destroy();

        // With no start screen left, another screen's pause no longer counts towards the background
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup().pause();
        assertFalse(((IxletecApplication) app).timerRunning);
        other.stop().destroy();
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume; idle() then runs whatever the screen posted
        // before the test looks at it.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    private Intent next() {
        // Each call removes the intent it returns, and returns null once the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, such as the start screen's reaction to an
        // account change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signedIn() {
        // commit() writes the flag before returning, so the screen started next reads it as false.
        app.getSharedPreferences("need-login", 0).edit().putBoolean("need-login", false).commit();
    }

    private String encrypt(String token) {
        // Tokens are stored encrypted with AUTH_KEY_SECRET, in the form the app reads them back.
        return CryptoUtil.encrypt(app, token, AccountConstants.AUTH_KEY_SECRET.toCharArray());
    }

    private static com.google.zxing.integration.android.IntentResult scan(String text) {
        // Builds the IntentResult the scanner would return for a successful scan of the given
        // text, under the integrator's own request code.
        return IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
    }

    /**
     * Stores the account of the company replacement's user, signed in with the given token, or by
     * password when it is null; returns the server's host.
     */
    private String signInToCompany(String token) throws Exception {
        // The temp directory holds the server's data: a user with password secret, share x1 with
        // passcode passcode, and that share's markup.
        File data = Files.createTempDirectory("company").toFile();
        write(new File(data, "accounts.properties"), "demo@example.com=secret");
        write(new File(data, "shares.properties"), "x1=passcode");
        write(new File(data, "share/x1/index.xml"), "<protostyle/>");
        company = new CompanyServer(data);
        // Port 0 lets the system pick a free port; start() returns it, and the host string carries
        // it.
        String host = "127.0.0.1:" + company.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE),
                CompanyServer.KEYSTORE_PASSWORD.toCharArray());
        if (token == null) {
            token = ProtostyleServerUtil.getAuthenticationToken("demo@example.com", "secret",
                    "https://" + host + CompanyServer.PASSWORD_SIGN_IN_PATH);
        }
        Account account = new Account("demo@example.com", TYPE);
        shadowOf(accounts).addAccount(account);
        // The domain key records which host the account signs in to.
        accounts.setUserData(account, AccountConstants.DOMAIN_KEY, host);
        // The token is stored under the default token type, encrypted as the app expects.
        accounts.setAuthToken(account, AccountConstants.DEFAULT_TOKEN_TYPE, encrypt(token));
        signedIn();
        return host;
    }

    /**
     * Pairs with the desktop replacement and stores the desktop account with its token.
     */
    private void pairWithDesktop() throws Exception {
        desktop = new DesktopServer(new File("stubs/data/desktop"));
        // Plain HTTP on a free port; start() returns the port.
        String host = "127.0.0.1:" + desktop.start("127.0.0.1", 0);
        HttpURLConnection pairing = (HttpURLConnection) new URL("http://" + host + "/api/devices").openConnection();
        // Enabling output makes the connection send its body as a POST to the pairing endpoint.
        pairing.setDoOutput(true);
        try (OutputStream out = pairing.getOutputStream()) {
            out.write("{\"name\":\"phone\"}".getBytes(StandardCharsets.UTF_8));
        }
        // The regex keeps only the value of the "token" field from the JSON reply; a reply without
        // that field would pass through whole.
        String token = IOUtil.read(pairing.getInputStream()).replaceAll(".*\"token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
        Account account = new Account(LocalSession.ACCOUNT_ID, TYPE);
        shadowOf(accounts).addAccount(account);
        // A desktop account keeps its host inside a service configuration and its token under the
        // local token key, not as an account-manager auth token.
        accounts.setUserData(account, AccountConstants.SERVICE_CONFIGURATION,
                ServiceConfiguration.createLocalConfiguration(host).toJSON());
        accounts.setUserData(account, AccountConstants.KEY_LOCAL_AUTHTOKEN, encrypt(token));
        signedIn();
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent directories, such as share/x1 for the share's markup.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
