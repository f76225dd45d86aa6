package com.ixletec.protostyle.session;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.ProtostyleLoader;
import com.ixletec.protostyle.account.ServiceConfiguration;
import com.ixletec.protostyle.discovery.BluetoothConnectionTarget;
import com.ixletec.protostyle.discovery.BluetoothHelper;
import com.ixletec.protostyle.discovery.ConnectionTarget;
import com.ixletec.protostyle.discovery.ConnectionTargetCallback;
import com.ixletec.protostyle.discovery.DiscoveryConstants;
import com.ixletec.protostyle.discovery.DiscoveryListener;
import com.ixletec.protostyle.discovery.NetworkConnectionTarget;
import com.ixletec.protostyle.discovery.NetworkTargetConnector;
import com.ixletec.protostyle.session.oauth.GoogleOAuthService;
import com.ixletec.protostyle.util.LoadingCallback;
import com.ixletec.protostyle.util.LoadingResult;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.TaskWatchdog;
import com.ixletec.protostyle.util.TaskWatchdogListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.CompanyServer;
import stubs.server.DesktopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Markup from each place a session reaches: the company service, the desktop app, a file, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionSourcesTest {

    private CompanyServer company;
    private DesktopServer desktop;
    private String cloud;
    /**
     * The same for the desktop server; the desktop pairing test parses the port back out of it.
     */
    private String desk;

    @Before
    public void startServers() throws Exception {
        // Robolectric builds a new application for each test, so the context is set again before
        // every one.
        Protostyle.setAppContext(RuntimeEnvironment.getApplication());
        company = new CompanyServer(new File("stubs/data/company"));
        // Port 0 asks the OS for a free port; start returns the port actually bound, which becomes
        // the part after the colon.
        cloud = "127.0.0.1:" + company.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE),
                CompanyServer.KEYSTORE_PASSWORD.toCharArray());
        desktop = new DesktopServer(new File("stubs/data/desktop"));
        desk = "127.0.0.1:" + desktop.start("127.0.0.1", 0);
    }

    @After
    public void stopServers() throws Exception {
        // SessionManager is static, so sessions pushed by one test would otherwise still be there
        // for the next.
        for (Session s : SessionManager.getAllSessions()) {
            SessionManager.removeSession(s, false);
        }
        company.stop();
        desktop.stop();
    }

    /** ProtostyleLoader.read, as the player calls it, waiting for the handler. */
    private static LoadingResult<Document> load(String url, String eTag) throws Exception {
        // The callback and the polling in await both see this one reference, whichever thread the
        // callback runs on.
        AtomicReference<LoadingResult<Document>> result = new AtomicReference<>();
        new ProtostyleLoader(new URL(url)).read((loader, r) -> result.set(r), eTag);
        return await(result);
    }

    /**
     * Polls for up to 60 s; each round idles the main looper so callbacks posted there are
     * delivered, then sleeps 10 ms. A null value means no answer yet, so a callback that sets null
     * cannot end the wait, and the assertion then fails the test.
     */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer in 60 s", value.get());
        return value.get();
    }

    private static String layerId(LoadingResult<Document> result) {
        // A failed load fails the test here, with the error's text as message, before the document
        // is touched.
        assertFalse(String.valueOf(result.getError()), result.hasError());
        // Only the first layer element in document order counts; the tests tell the sources apart
        // by its id.
        return ((org.w3c.dom.Element) result.getContent().getElementsByTagName("layer").item(0)).getAttribute("id");
    }

    @Test
    public void passwordSignInThenCookieSessionLoadsMarkup() throws Exception {
        // Holds either the configuration or the error, so await returns on failure too instead of
        // running out its 60 s.
        AtomicReference<Object> settings = new AtomicReference<>();
        ServiceConfiguration.loadCloudConfiguration(cloud, new LoadingCallback<ServiceConfiguration>() {
            public void onLoaded(ServiceConfiguration c) { settings.set(c); }
            public void onError(Throwable e) { settings.set(e); }
        });
        // Order matters: exactly BASIC, then GOOGLE.
        assertEquals(Arrays.asList(AuthServiceType.BASIC, AuthServiceType.GOOGLE),
                Arrays.asList(((ServiceConfiguration) await(settings)).getAuthorizationTypes()));

        String signIn = "https://" + cloud + CompanyServer.PASSWORD_SIGN_IN_PATH;
        // A wrong password must throw, and the server's exact message is checked.
        try {
            ProtostyleServerUtil.getAuthenticationToken("demo@example.com", "wrong", signIn);
            fail();
        } catch (Exception e) {
            assertEquals("Error: Wrong email or password.", e.getMessage());
        }
        IxletecSession session = new IxletecSession();
        session.setHost(cloud);
        // The token from the right credentials becomes the session's auth token; nothing is set by
        // hand.
        session.setAuthToken(ProtostyleServerUtil.getAuthenticationToken("demo@example.com", "demo-password", signIn));
        SessionManager.pushSession(session, true);

        LoadingResult<Document> first = load("https://" + cloud + "/demo/index.xml", null);
        assertEquals("cloud", layerId(first));
        // Sending the first ETag back must give neither an error nor new content, and the same
        // ETag again.
        LoadingResult<Document> again = load("https://" + cloud + "/demo/index.xml", first.getETag());
        assertFalse(again.hasError() || again.hasNewContent());
        assertEquals(first.getETag(), again.getETag());
    }

    @Test
    public void shareLinkLoadsWithTheRightPasscodeOnly() throws Exception {
        String link = "https://" + cloud + "/api/share/xwelcome?xml=0.5";
        // An ad hoc session carries the share passcode as its auth token.
        AdHocSession right = new AdHocSession();
        right.setAuthToken("open-sesame");
        SessionManager.pushSession(right, true);
        assertEquals("shared", layerId(load(link, null)));

        AdHocSession wrong = new AdHocSession();
        // Only one character more than the right passcode, yet it must be refused.
        wrong.setAuthToken("open-sesame?");
        SessionManager.pushSession(wrong, true);
        LoadingResult<Document> refused = load(link, null);
        // The refusal comes back inside the result, as an AuthenticationException with status 401,
        // not as a thrown exception.
        assertTrue(refused.getError() instanceof AuthenticationException);
        assertEquals(401, refused.getErrorCode());
    }

    @Test
    public void googleSignInExchangesCodesForASessionCookie() throws Exception {
        // A Google-type account in the shadow AccountManager gives the sign-in an account to use.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("demo@example.com", "com.google"));
        // OAuthSession takes an Activity, so a fully set up Robolectric activity is built.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OAuthSession session = new OAuthSession(activity, AuthServiceType.GOOGLE);
        session.setHost(cloud);
        SessionManager.pushSession(session, true);

        AtomicReference<String> token = new AtomicReference<>();
        // Same 60 s polling as await, but reading the token from the GoogleOAuthService singleton
        // each round, since no callback reports it.
        long end = System.currentTimeMillis() + 60000;
        while ((token.get() == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            token.set(GoogleOAuthService.getInstance().getToken());
            Thread.sleep(10);
        }
        // The token must be a session cookie; its actual value goes into the failure message.
        assertTrue(String.valueOf(token.get()), token.get().startsWith("connect.sid="));
        assertEquals("cloud", layerId(load("https://" + cloud + "/demo/index.xml", null)));
        String confirm = "https://" + cloud + "/mobile/auth/confirm";
        // The confirm endpoint must accept the token it issued and reject a made-up one with the
        // same cookie name.
        assertTrue(ProtostyleServerUtil.confirmOAuthServerToken(confirm, token.get()));
        assertFalse(ProtostyleServerUtil.confirmOAuthServerToken(confirm, "connect.sid=forged"));
    }

    @Test
    public void unreachableHostEndsInAConnectError() throws Exception {
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        IxletecSession session = new IxletecSession();
        session.setHost("127.0.0.1:" + closed);
        session.setAuthToken("connect.sid=x");
        SessionManager.pushSession(session, true);
        // The failed connection shows up as a ConnectException in the result, not as a thrown one.
        assertTrue(load("https://127.0.0.1:" + closed + "/demo/index.xml", null).getError() instanceof ConnectException);
    }

    /** Each outcome of a pairing into the queue, as a word and its detail. */
    private static ConnectionTargetCallback into(BlockingQueue<String> outcome) {
        // offer, not put: once the queue is full, later outcomes are dropped instead of blocking
        // the connector's thread.
        return new ConnectionTargetCallback() {
            // The six-character prefix "token " is what pair strips off.
            public void onConnectionSuccessful(ConnectionTarget ct, String token) { outcome.offer("token " + token); }
            public void onConnectionRejected(ConnectionTarget ct) { outcome.offer("rejected"); }
            public void onConnectionError(ConnectionTarget ct, String msg, Exception e) { outcome.offer("error " + msg); }
            public void onConnectionTimeout(ConnectionTarget ct) { outcome.offer("timeout"); }
        };
    }

    private static String pair(ConnectionTarget target) throws InterruptedException {
        // Capacity 1 keeps only the first outcome of the attempt.
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);
        // The connect timeout is 30 s and the poll waits 40 s, so a timeout reported by the
        // connector arrives before the poll gives up.
        target.connect(into(outcome), 30000, null);
        String result = outcome.poll(40, TimeUnit.SECONDS);
        // Cancelled before the assertion, so this also runs when pairing failed or timed out.
        target.getConnector().cancel();
        assertTrue(String.valueOf(result), result != null && result.startsWith("token "));
        // E.g. "token abc123" gives "abc123".
        return result.substring(6);
    }

    @Test
    public void desktopPairingGivesATokenThatPingsAndLoads() throws Exception {
        int port = Integer.parseInt(desk.substring(desk.indexOf(':') + 1));
        String token = pair(NetworkConnectionTarget.build("Desk", "desk-1", "127.0.0.1", port, null));

        // The listener records the removed session; await ends once it is set.
        AtomicReference<Session> removed = new AtomicReference<>();
        SessionListener listener = new SessionListener() {
            public void sessionAdded(Session s, boolean user) { }
            public void sessionRemoved(Session s, boolean user) { removed.set(s); }
        };
        SessionManager.addSessionsListener(listener);
        try {
            // A local session whose token the desktop never issued is expected to be removed by
            // the manager without any call from the test.
            LocalSession stale = new LocalSession();
            stale.setHost(desk);
            stale.setAuthToken("not-paired");
            SessionManager.pushSession(stale, true);
            // The removed session is recognised by its id, which for local sessions is
            // LocalSession.ACCOUNT_ID.
            assertEquals(LocalSession.ACCOUNT_ID, await(removed).getId());

            LocalSession session = new LocalSession();
            session.setHost(desk);
            session.setAuthToken(token);
            SessionManager.pushSession(session, true);
            assertEquals("desktop", layerId(load("http://" + desk + "/index.xml", null)));
            // {{baseurl}} is replaced by the scheme and host:port of the desktop session.
            assertEquals("http://" + desk + "/box.png", session.mapUrl("{{baseurl}}/box.png"));
        } finally {
            // In finally so the listener does not stay registered on the static manager after a
            // failure.
            SessionManager.removeSessionsListener(listener);
        }
    }

    /** A desktop connector that shows the pool its attempt runs on. */
    private static class Connector extends NetworkTargetConnector {
        Connector(int port) {
            super(NetworkConnectionTarget.build("Desk", "desk-1", "127.0.0.1", port, null));
        }

        /**
         * Exposes the protected executorService, so the test can wait for the pool's threads to
         * end.
         */
        ExecutorService pool() {
            return executorService;
        }
    }

    @Test
    public void pairingThreadsEndAndATokenOfNullIsNone() throws Exception {
        // A desktop that answers with its empty token reply
        HttpServer noToken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under /api/devices (contexts match by path prefix) gets status 200 with
        // EMPTY_TOKEN_RESPONSE as body.
        noToken.createContext("/api/devices", exchange -> {
            byte[] body = DiscoveryConstants.EMPTY_TOKEN_RESPONSE.getBytes(StandardCharsets.UTF_8);
            // The length given is the byte count of the UTF-8 body, so the client reads exactly
            // that much.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noToken.start();
        // and one that takes the request but does not answer
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Capacity 2, shared by both attempts.
            BlockingQueue<String> outcome = new ArrayBlockingQueue<>(2);
            Connector connector = new Connector(noToken.getAddress().getPort());
            connector.connect(RuntimeEnvironment.getApplication(), into(outcome));
            ExecutorService pool = connector.pool();
            // A 200 reply with no token must count as an error, not as a success with a null
            // token.
            assertEquals("error Internal error. Missing token.", outcome.poll(40, TimeUnit.SECONDS));
            // After that error the pool must end within 10 s with no cancel.
            assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));

            connector = new Connector(silent.getLocalPort());
            connector.connect(RuntimeEnvironment.getApplication(), into(outcome));
            pool = connector.pool();
            // Gives the request 500 ms to stall on the silent socket before cancelling.
            Thread.sleep(500);
            connector.cancel();
            // Cancelling must end the stalled attempt's pool within 2 s.
            assertTrue(pool.awaitTermination(2, TimeUnit.SECONDS));
        } finally {
            // Delay 0 stops the server at once.
            noToken.stop(0);
        }
    }

    @Test
    public void aCloneEndsAndTakesALogLevelOnItsOwn() {
        IxletecSession session = new IxletecSession();
        session.start();
        int level = session.getLogLevel().getLevel();
        Session clone = session.clone();
        // Ending the clone and setting its log level must both leave the original unchanged, so
        // the two cannot share that state.
        clone.end();
        clone.setLogLevel(new ProtostyleLog.LogLevel(ProtostyleLog.LogLevel.ERROR));
        assertTrue(session.isAlive());
        assertEquals(level, session.getLogLevel().getLevel());
    }

    /**
     * Robolectric's socket is a pair of pipes that fail while the app thread that last used them
     * is gone (the app reads and writes from several threads): the desktop side waits for bytes,
     * and retries a write that found the app's reader gone, as a real socket would just carry on.
     */
    private void serveSerial(BluetoothSocket socket) throws IOException {
        // Named from the app's side: what the app writes to the socket comes out of this sink, so
        // it is the desktop's input.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        // Bytes written here arrive on the app's input stream.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        desktop.serveSerial(new InputStream() {
            public int read() throws IOException {
                byte[] one = new byte[1];
                // One byte through the block read below; & 0xff turns byte 0xFF into 255, so only
                // the end of the stream gives -1.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                // Waits in 5 ms steps until bytes are there, so the pipe is read only with data
                // ready.
                while (in.available() == 0) {
                    pause();
                }
                return in.read(b, off, len);
            }
        }, new OutputStream() {
            public void write(int b) throws IOException {
                // Gives up after 202 failed attempts (tries 0 to 201), with 201 pauses of 5 ms
                // between them, about one second.
                for (int tries = 0; ; tries++) {
                    try {
                        out.write(b);
                        return;
                    } catch (IOException e) {
                        if (tries > 200) {
                            throw e;
                        }
                        pause();
                    }
                }
            }
        });
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupt becomes an IOException, which ends the serving thread through its
            // catch.
            throw new IOException(e);
        }
    }

    @Test
    public void bluetoothPairsAndLoadsOverTheSerialFraming() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted so the Bluetooth calls that discovery and pairing make are
        // not refused.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The serving thread answers on this socket, made with the app's service UUID.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothHelper.IXLETEC_BT_UUID);
        Thread serial = new Thread(() -> {
            try {
                serveSerial(socket);
            } catch (IOException e) {
                // the socket was closed
            }
        });
        // Daemon, so a serving thread still waiting for bytes does not keep the JVM alive.
        serial.setDaemon(true);
        serial.start();

        AtomicReference<ConnectionTarget> found = new AtomicReference<>();
        DiscoveryListener listener = new DiscoveryListener() {
            public void onDiscoveryStarted(ConnectionTarget.TargetType t) { }
            public void onDiscoveryEnded(ConnectionTarget.TargetType t) { }
            public void onTargetAdded(ConnectionTarget t) { found.set(t); }
            public void onTargetRemoved(ConnectionTarget t) { }
            public void onTargetUpdated(ConnectionTarget t) { }
        };
        BluetoothHelper.getInstance().addDiscoveryListener(listener);
        BluetoothHelper.getInstance().startBluetoothDiscovery(app, true);
        // An ACTION_UUID broadcast listing the app's UUID for the device; the test expects it to
        // make discovery add the device as a target with the studio detected.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new ParcelUuid[] {new ParcelUuid(BluetoothHelper.IXLETEC_BT_UUID)}));
        assertTrue(((BluetoothConnectionTarget) await(found)).isStudioDetected());
        BluetoothHelper.getInstance().removeDiscoveryListener(listener);

        BluetoothSession session = new BluetoothSession();
        session.setAuthToken(pair(found.get()));
        SessionManager.pushSession(session, true);
        // localhost is only the URL; the request goes over the Bluetooth session to the desktop
        // server's serial side.
        LoadingResult<Document> result = load("http://localhost/index.xml", null);
        assertEquals("desktop", layerId(result));
        // With the ETag sent back, the second load must carry no content.
        assertNull(load("http://localhost/index.xml", result.getETag()).getContent());
    }

    @Test
    public void aWatchdogOnWatchReportsAStuckTaskOnceUntilItMovesAgain() throws Exception {
        BlockingQueue<String> events = new ArrayBlockingQueue<>(100);
        TaskWatchdog watchdog = new TaskWatchdog(100, true);
        watchdog.addListener(new TaskWatchdogListener() {
            public void onProblemDetected() { events.add("stuck"); }
            public void onProblemResolved() { events.add("moving"); }
        });
        watchdog.start();
        try {
            // No update is made, so the first event must be "stuck", within 10 s.
            assertEquals("stuck", events.poll(10, TimeUnit.SECONDS));
            // Still stuck, yet no second report within 500 ms: a stall is reported once.
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
            // Calls update every 10 ms, up to 1000 rounds (about 10 s), until an event arrives.
            for (int i = 0; i < 1000 && events.isEmpty(); i++) {
                watchdog.update();
                Thread.sleep(10);
            }
            assertEquals("moving", events.poll());
        } finally {
            // Stopped in finally, so this also happens after a failed assertion.
            watchdog.stop();
        }
    }
}
