/*
 * Exercises the sign-in screen end to end against two local stub servers: an HTTPS company server
 * for password and Google sign-in, and a plain HTTP desktop server for pairing. setUp starts both
 * on free ports, asks the app's AccountAuthenticator for its add-account intent, and opens the
 * screen from that intent. The response passed to the authenticator records what the screen hands
 * back to the system. Tests click through pages or call the screen directly, then wait with
 * waitFor, because the servers answer on other threads. Results are read from the AccountManager,
 * AccountUtil, toasts and that recorded result.
 */
package com.ixletec.ixletec.player.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixletec.ixletec.R;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.account.AccountUtil;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.discovery.NetworkConnectionTarget;
import com.ixletec.protostyle.discovery.NsdHelper;
import com.ixletec.protostyle.session.AuthServiceType;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.oauth.OAuthFactory;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.server.CompanyServer;
import stubs.server.DesktopServer;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private CompanyServer company;
    private DesktopServer desktop;
    private int companyPort;
    private int desktopPort;
    /**
     * Filled by the response stub when the screen reports the added account; it stays null until
     * then.
     */
    private Bundle systemResult;
    /**
     * Kept so tests can pause and resume the screen, and so tearDown can destroy it.
     */
    private ActivityController<SignInActivity> controller;
    private SignInActivity activity;

    @Before
    public void setUp() throws Exception {
        company = new CompanyServer(new File("stubs/data/company"));
        // Port 0 picks a free port; the bound ports are kept for the hosts the tests type and the
        // URLs they build.
        companyPort = company.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE),
                CompanyServer.KEYSTORE_PASSWORD.toCharArray());
        desktop = new DesktopServer(new File("stubs/data/desktop"));
        // The desktop server takes no keystore, so its URLs below use http rather than https.
        desktopPort = desktop.start("127.0.0.1", 0);

        // The intent the system gets from the app's authenticator when an account is added
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(
                new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        // Only onResult is recorded; the other callbacks stay empty because no
                        // test checks them.
                        systemResult = value;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
        // The Bundle's KEY_INTENT is the intent that opens the sign-in screen with this response
        // carried along. The password test then checks, through systemResult, that the screen
        // reported back through it.
        Intent intent = new AccountAuthenticator(RuntimeEnvironment.getApplication()).addAccount(response,
                AccountConstants.ACCOUNT_TYPE, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        controller = Robolectric.buildActivity(SignInActivity.class, intent);
        activity = controller.setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Discovery and the Google client are app-wide: leave them as the next test expects
        controller.pause().stop().destroy();
        // The screen is destroyed first, so its discovery has stopped before the servers it talks
        // to go away.
        OAuthFactory.getService(AuthServiceType.GOOGLE).disconnect();
        company.stop();
        desktop.stop();
    }

    @Test
    public void signsInByPasswordOnTheServerTheUserTypes() throws Exception {
        // The left tab leads to the cloud sign-in, and Change server opens the page where the host
        // is typed.
        activity.findViewById(R.id.login_tab_left).performClick();
        activity.findViewById(R.id.cloud_change_server).performClick();
        idle();
        TextView server = (TextView) activity.findViewById(R.id.server_host);
        // A bare name gets the service's domain; a host with a port stays as typed
        server.setText("demo");
        // The domain is filled in as the text is set, with no idling in between.
        assertEquals("demo.player.example", server.getText().toString());
        server.setText("localhost:" + companyPort);
        activity.findViewById(R.id.server_continue).performClick();
        // Continue asks the typed server first; page 2, where signIn then types, is reached only
        // after the stub answers.
        waitFor(() -> activity.viewPager.getCurrentItem() == 2);

        signIn("demo@example.com", "demo-password");
        waitFor(activity::isFinishing);

        AccountManager manager = AccountManager.get(activity);
        Account account = new Account("demo@example.com", AccountConstants.ACCOUNT_TYPE);
        assertEquals(1, manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE).length);
        // The token kept by AccountManager differs from what AccountUtil.getToken returns, which
        // is the server's session cookie in name=value form.
        String stored = manager.peekAuthToken(account, AccountConstants.DEFAULT_TOKEN_TYPE);
        String token = AccountUtil.getToken("demo@example.com");
        assertFalse(token.equals(stored));
        assertTrue(token.startsWith(CompanyServer.SESSION_COOKIE + "="));
        // The service configuration is stored as JSON user data and must hold the host exactly as
        // typed, port included.
        assertEquals("localhost:" + companyPort, ServiceConfiguration.fromJSON(
                manager.getUserData(account, AccountConstants.SERVICE_CONFIGURATION), false).getHost());
        assertEquals(AccountConstants.AUTH_TYPE_PASSWORD, manager.getUserData(account, AccountConstants.AUTH_TYPE));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // systemResult shows the screen answered the authenticator response with the new account's
        // name and type.
        assertEquals("demo@example.com", systemResult.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(AccountConstants.ACCOUNT_TYPE, systemResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void signsInWithGoogleWhereTheServerOffersIt() throws Exception {
        // The shadow AccountManager gets a device account of type com.google for the Google path
        // to find.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("demo@example.com", "com.google"));
        // Setting the configuration directly skips the server page; its authorization list
        // includes google, the condition the test's name sets.
        activity.setServiceConfig(ServiceConfiguration.fromJSON("{\"host\":\"localhost:" + companyPort
                + "\",\"authorization\":[\"basic\",\"google\"]}", false));
        // Idling after showQrLogin makes the page's views exist before the Google button is
        // clicked.
        activity.showQrLogin();
        idle();
        activity.findViewById(R.id.cloud_google).performClick();
        waitFor(activity::isFinishing);

        Account account = new Account("demo@example.com", AccountConstants.ACCOUNT_TYPE);
        assertEquals(AccountConstants.AUTH_TYPE_OAUTH,
                AccountManager.get(activity).getUserData(account, AccountConstants.AUTH_TYPE));
        // Google sign-in stores the same kind of session-cookie token as password sign-in, while
        // AUTH_TYPE records OAuth.
        assertTrue(AccountUtil.getToken("demo@example.com").startsWith(CompanyServer.SESSION_COOKIE + "="));
    }

    @Test
    public void pairsWithTheDesktopWhoseAddressIsEntered() throws Exception {
        // This opens the manual desktop page, where host and port go into separate fields.
        activity.findViewById(R.id.direct_desktop_clickable).performClick();
        idle();
        ((TextView) activity.findViewById(R.id.manual_host)).setText("127.0.0.1");
        ((TextView) activity.findViewById(R.id.manual_port)).setText(String.valueOf(desktopPort));
        activity.findViewById(R.id.manual_connect).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Account account = AccountUtil.getAccount(LocalSession.ACCOUNT_ID);
        assertNotNull(account);
        // AccountUtil.getHost gives host and port joined as host:port.
        assertEquals("127.0.0.1:" + desktopPort, AccountUtil.getHost(AccountManager.get(activity), account));
        // The stored token is the one the desktop handed out
        String token = AccountUtil.getToken(LocalSession.ACCOUNT_ID);
        // A 200 from ping with that token shows the desktop accepts it; a stored string alone
        // would not prove that.
        HttpURLConnection ping = (HttpURLConnection) new URL("http://127.0.0.1:" + desktopPort
                + "/api/devices/ping?access_token=" + token).openConnection();
        assertEquals(200, ping.getResponseCode());
    }

    @Test
    public void pairsWithADesktopFoundNearby() throws Exception {
        SignInPagerAdapter pages = (SignInPagerAdapter) activity.viewPager.getAdapter();
        // Calling onTargetAdded directly puts one desktop, Studio with id studio-1, at the desktop
        // server's address into the welcome list without any network discovery.
        WelcomeFragment welcome = (WelcomeFragment) pages.fragments[0];
        welcome.onTargetAdded(NetworkConnectionTarget.build("Studio", "studio-1", "127.0.0.1", desktopPort, null));
        idle();
        ListView list = (ListView) activity.findViewById(R.id.welcome_desktops);
        assertEquals(1, list.getCount());
        // A click on the only row starts pairing with that desktop.
        list.performItemClick(null, 0, 0);
        waitFor(activity::isFinishing);

        Account account = AccountUtil.getAccount(LocalSession.ACCOUNT_ID);
        assertEquals("127.0.0.1:" + desktopPort, AccountUtil.getHost(AccountManager.get(activity), account));
        // The target's id, studio-1, is kept on the account as its local UUID.
        assertEquals("studio-1", AccountManager.get(activity).getUserData(account, AccountConstants.KEY_LOCAL_UUID));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldShowsItsError() throws Exception {
        // createLocalConfiguration builds the configuration from the host string alone, which
        // skips the server page.
        activity.setServiceConfig(ServiceConfiguration.createLocalConfiguration("localhost:" + companyPort));
        activity.showQrLogin();
        idle();

        signIn("demo@example.com", "not-the-password");
        // A wrong password gives one toast, with the text checked on the next line.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error: Wrong email or password.", ShadowToast.getTextOfLatestToast());

        signIn("demo@example.com", "");
        // The wait counts toasts, because the first toast would satisfy a non-null check at once.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Please enter password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Neither failed attempt may leave an account behind.
        assertEquals(0, AccountManager.get(activity).getAccountsByType(AccountConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void aScannedAddressFillsTheDesktopPageAndOtherTextIsRefused() {
        activity.findViewById(R.id.direct_desktop_clickable).performClick();
        idle();
        // A host:port text is split at the colon into the host field and the port field.
        scan("192.168.1.20:35500");
        assertEquals("192.168.1.20", ((TextView) activity.findViewById(R.id.manual_host)).getText().toString());
        assertEquals("35500", ((TextView) activity.findViewById(R.id.manual_port)).getText().toString());

        // Text without a host and port is refused with a toast, and the fields keep the last good
        // scan.
        scan("hello");
        assertEquals(activity.getText(R.string.please_scan_a_ixletec_studio_ip_and_port_toast),
                ShadowToast.getTextOfLatestToast());
        assertEquals("192.168.1.20", ((TextView) activity.findViewById(R.id.manual_host)).getText().toString());
    }

    @Test
    public void aHostTypedKeyByKeyStaysAsTyped() throws Exception {
        activity.findViewById(R.id.login_tab_left).performClick();
        activity.findViewById(R.id.cloud_change_server).performClick();
        idle();
        EditText server = (EditText) activity.findViewById(R.id.server_host);
        // Each key goes in at the cursor, as the keyboard puts it
        for (char key : ("127.0.0.1:" + companyPort).toCharArray()) {
            // Each character is inserted at the current selection, so every partial text such as
            // "1" or "127.0" passes through the field. The assertion below shows no domain was
            // added along the way.
            server.getText().replace(server.getSelectionStart(), server.getSelectionEnd(), String.valueOf(key));
        }
        assertEquals("127.0.0.1:" + companyPort, server.getText().toString());
        activity.findViewById(R.id.server_continue).performClick();
        waitFor(() -> activity.viewPager.getCurrentItem() == 2);
    }

    @Test
    public void googleSignInWithoutAServerTokenShowsTheErrorAndStoresNothing() throws Exception {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("demo@example.com", "com.google"));
        activity.setServiceConfig(ServiceConfiguration.fromJSON("{\"host\":\"localhost:" + companyPort
                + "\",\"authorization\":[\"basic\",\"google\"]}", false));
        activity.showQrLogin();
        idle();
        // Stopping the company server before the click makes the server request fail, so sign-in
        // must end in the server error toast.
        company.stop();
        activity.findViewById(R.id.cloud_google).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getText(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, AccountManager.get(activity).getAccountsByType(AccountConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void addingAnAccountAfterASignOutReplacesTheSignedOutOne() throws Exception {
        // Log out leaves the account, without its token
        AccountManager manager = AccountManager.get(activity);
        manager.addAccountExplicitly(new Account("ann@example.com", AccountConstants.ACCOUNT_TYPE), null, null);
        activity.setServiceConfig(ServiceConfiguration.createLocalConfiguration("localhost:" + companyPort));
        activity.showQrLogin();
        idle();
        signIn("demo@example.com", "demo-password");
        waitFor(activity::isFinishing);

        assertArrayEquals(new Account[] {new Account("demo@example.com", AccountConstants.ACCOUNT_TYPE)},
                manager.getAccountsByType(AccountConstants.ACCOUNT_TYPE));
    }

    @Test
    public void nearbyDiscoveryEndsItsTimerOnPauseAndRunsOnceWhenStartedAgain() throws Exception {
        // Counts live Discovery Timer threads before pausing; pausing must end exactly one of
        // them.
        int timers = discoveryTimers();
        controller.pause();
        waitFor(() -> discoveryTimers() == timers - 1);

        NsdHelper nsd = new NsdHelper(activity);
        nsd.initializeNsd();
        // A second initializeNsd on the same helper must still leave one discovery listener for
        // the service type.
        nsd.initializeNsd();
        assertEquals(1, shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE))
                .getDiscoveryListeners(NsdHelper.SERVICE_TYPE).size());
        // The helper's listener is released before the screen resumes its own discovery.
        nsd.tearDown();
        controller.resume();
        // After resume the count returns to its start value: one new timer runs, and no extra one.
        waitFor(() -> discoveryTimers() == timers);
    }

    /**
     * Matches threads by name over all live threads, so the tests compare counts rather than
     * expect a fixed number.
     */
    private static int discoveryTimers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Discovery Timer")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void accountDataThatCouldNotBeReadShowsAnErrorAndStoresNothing() throws Exception {
        // What a pairing hands on when its token or address could not be read: name, type, error
        activity.completeSignIn(new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, LocalSession.ACCOUNT_ID)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountConstants.ACCOUNT_TYPE)
                .putExtra(SignInActivity.errorExtraKey, new IllegalArgumentException("unreadable")));
        // Idling lets the screen show its toast before the checks.
        idle();

        assertEquals(activity.getText(R.string.authentication_generic_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, AccountManager.get(activity).getAccountsByType(AccountConstants.ACCOUNT_TYPE).length);
    }

    @Test
    public void thePagerKeepsTheFiveNewestPagesAsItsHistory() {
        // The sixth page makes room by dropping the oldest entry
        for (int page : new int[] {2, 3, 4, 1, 2}) {
            // Stepping back from the last 2 gives 1 and then 4, so the history is read newest
            // first.
            activity.viewPager.showPage(page, false);
        }
        assertEquals(1, activity.viewPager.getPreviousItem());
        assertEquals(4, activity.viewPager.getPreviousItem());
    }

    /** What the scanner app returns; the screen takes it up when it resumes. */
    private void scan(String contents) {
        // Pausing first puts the screen in the state it has while the scanner is in front, and the
        // result is acted on only after resume and idle.
        controller.pause();
        // The text travels in the SCAN_RESULT extra under the integrator's request code, which is
        // the pair the screen reads.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents));
        controller.resume();
        idle();
    }

    /**
     * Fills both fields and taps Sign in without waiting; callers wait for the outcome they
     * expect.
     */
    private void signIn(String email, String password) {
        ((TextView) activity.findViewById(R.id.cloud_email)).setText(email);
        ((TextView) activity.findViewById(R.id.cloud_password)).setText(password);
        activity.findViewById(R.id.cloud_sign_in).performClick();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the servers answer on other threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s limit is real time. Each round sleeps, then idles the looper, so callbacks
        // posted by server threads get to run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void pairsOverUsbOnceDebuggingIsOnAndOnlyHelpsBefore() throws Exception {
        // The desktop app on the port the USB pairing tries first, as forwarded over the cable
        DesktopServer forwarded = new DesktopServer(new File("stubs/data/desktop"));
        forwarded.start("127.0.0.1", 35500);
        try {
            ListView list = (ListView) activity.findViewById(R.id.welcome_desktops);
            // With adb false the row asks to enable debugging, and a tap only shows help without
            // adding an account.
            usbState(list, false, "Enable USB debugging to connect");
            list.performItemClick(null, 0, 0);
            idle();
            assertEquals(activity.getString(R.string.usb_debugging_help), ShadowToast.getTextOfLatestToast());
            assertEquals(0, AccountManager.get(activity).getAccountsByType(AccountConstants.ACCOUNT_TYPE).length);

            activity.onBackPressed();
            // With adb true the same single row reads USB connected, and a tap pairs through port
            // 35500.
            usbState(list, true, "USB connected");
            list.performItemClick(null, 0, 0);
            waitFor(activity::isFinishing);
            Account account = AccountUtil.getAccount(LocalSession.ACCOUNT_ID);
            assertEquals("127.0.0.1:35500", AccountUtil.getHost(AccountManager.get(activity), account));
            HttpURLConnection ping = (HttpURLConnection) new URL("http://127.0.0.1:35500/api/devices/ping?access_token="
                    + AccountUtil.getToken(LocalSession.ACCOUNT_ID)).openConnection();
            assertEquals(200, ping.getResponseCode());
        } finally {
            // tearDown stops only the two servers from setUp, so this one is stopped here even
            // when a check fails.
            forwarded.stop();
        }
    }

    /** The system's broadcast for a cable plugged in; the welcome list shows the one USB row. */
    private void usbState(ListView list, boolean adb, String info) {
        // connected is true in both calls; only the adb extra changes between them.
        activity.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE")
                .putExtra("connected", true).putExtra("adb", adb));
        idle();
        assertEquals(1, list.getCount());
        // getView builds the row fresh, so its two text lines can be read directly.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Desktop over USB", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(info, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
