/*
 * Robolectric tests play markup in ProtostyleActivity and check the resulting views, pixels,
 * animations, media state and sessions. Markup reaches the screen as an intent extra through
 * play(), from an address served by a local HttpServer or company server, or from a saved SQLite
 * file. play() pauses the Choreographer, builds the screen and waits until a PrototypeRootLayout
 * appears or a toast shows. waitFor alternates real sleeps with moves of the looper clock, so
 * background loads and the frame loop both get to run. Layers are looked up by id through the
 * AnimationManager singleton, which newSingletons clears before each test together with the studio
 * connection. pixel() draws a view into a bitmap, using native graphics, to read its colours.
 */
package com.ixletec.ixletec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixletec.ixletec.PrototypeRootLayout;
import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.account.AdHocPasswordActivity;
import com.ixletec.ixletec.player.setting.SettingsActivity;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.ProtostyleLoader;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXFrameCommit;
import com.ixletec.protostyle.element.MediaLayerElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.session.AdHocSession;
import com.ixletec.protostyle.session.FileSession;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.ResourceDownloadNotifier;
import com.ixletec.protostyle.util.ResourceDownloadNotifier.DownloadType;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.transform.Translation;
import com.ixletec.protostyle.view.ViewPropertyHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.CompanyServer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen, started as the app starts it, playing markup.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtostyleActivityTest {

    /**
     * Both classes keep a private static field named instance; nulling it by reflection is why a
     * rename of that field makes getDeclaredField throw here.
     */
    @Before
    public void newSingletons() throws Exception {
        // The library's frame loop starts once per process, and the studio keeps the screens that
        // asked for polling until they pause: each test is a new process here.
        for (Class<?> c : new Class<?>[] { AnimationManager.class, StudioConnection.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * A 300 by 400 white root; each test appends its elements and the closing tag.
     */
    private static final String HEAD = "<protostyle width=\"300\" height=\"400\" color=\"white\">";

    static ProtostyleActivity play(String markup) throws Exception {
        // The markup goes in as the base-node extra, so the screen reads it with no session or
        // network.
        return play(new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                .putExtra(ProtostyleActivity.baseNodeExtra, markup).putExtra(ProtostyleActivity.nameExtra, "Demo"));
    }

    static ProtostyleActivity play(Intent intent) throws Exception {
        // The library's frame loop runs for good once started: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, each 16 ms that idle() moves the clock brings one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ProtostyleActivity activity = Robolectric.buildActivity(ProtostyleActivity.class, intent).setup().get();
        // The wait also ends on a toast, so markup that fails to load returns too instead of
        // running the full timeout.
        waitFor(() -> container(activity) != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition) throws Exception {
        // Up to 1000 rounds of 5 ms real sleep and 10 ms looper clock: about 5 s real and 10 s
        // clock at most. A condition still false at the end throws nothing; the caller's assertion
        // fails afterwards.
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            Thread.sleep(5);
            idle(10);
        }
        // Another 100 ms of clock lets work that follows the condition, such as layout, finish.
        idle(100);
    }

    static void idle(long ms) {
        // Moves the looper clock forward by ms and runs every task that falls due, frames
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static PrototypeRootLayout container(ProtostyleActivity activity) {
        // Returns null until the prototype has been loaded into the fragment container.
        return find(activity.findViewById(R.id.fragment_container));
    }

    /**
     * Depth-first search in child order; it returns the first PrototypeRootLayout found, or null
     * when the subtree has none.
     */
    private static PrototypeRootLayout find(View v) {
        if (v instanceof PrototypeRootLayout) {
            return (PrototypeRootLayout) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PrototypeRootLayout found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View layer(String id) {
        // Returns null when no layer with that id is loaded, which several waits rely on.
        return AnimationManager.getInstance().getLayer(id);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view; down time and event time are both the current
        // uptime.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Presses at (10,10), then makes five moves 16 ms apart, each a fifth of the distance. For dx
     * 60 the x values are 22, 34, 46, 58 and 70. It lifts at the end point and gives 500 ms for
     * any fling to settle.
     */
    static void drag(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        for (int i = 1; i <= 5; i++) {
            idle(16);
            touch(v, MotionEvent.ACTION_MOVE, 10 + dx * i / 5, 10 + dy * i / 5);
        }
        touch(v, MotionEvent.ACTION_UP, 10 + dx, 10 + dy);
        idle(500);
    }

    @Test
    public void showsTheLayersOfTheMarkup() throws Exception {
        ProtostyleActivity activity = play(HEAD
                + "<layer id=\"a\" x=\"10\" y=\"20\" width=\"100\" height=\"50\" color=\"red\"/>"
                + "<layer id=\"b\" x=\"10\" y=\"100\" width=\"80\" height=\"50\" color=\"blue\"/></protostyle>");
        PrototypeRootLayout container = container(activity);
        assertEquals(View.VISIBLE, container.getVisibility());
        // One child view for each of the two layers.
        assertEquals(2, container.getChildCount());
        assertTrue(layer("a").isShown());
        assertEquals(80, layer("b").getWidth());
        assertEquals(10f, layer("a").getX(), 0.5f);
        assertEquals(100f, layer("b").getY(), 0.5f);
        // 300 is the width HEAD gives the root.
        assertEquals(300, container.getWidth());
    }

    @Test
    public void tapFiresATweenThatMovesALayer() throws Exception {
        play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"100\" height=\"50\" color=\"red\"/>"
                + "<tap id=\"t\" ref=\"a\" taps=\"1\"><on event=\"end\">"
                + "<tween ref=\"a\" propertyName=\"x\" to=\"150\" duration=\"0.2\"/></on></tap></protostyle>");
        View a = layer("a");
        assertEquals(0f, a.getX(), 0.5f);
        touch(a, MotionEvent.ACTION_DOWN, 5, 5);
        // A down and up in place is one tap; its end event starts the 0.2 s tween, which 1000 ms
        // of clock outlasts.
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        idle(1000);
        assertEquals(150f, a.getX(), 0.5f);
    }

    @Test
    public void dragMovesALayer() throws Exception {
        play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"100\" height=\"100\" color=\"red\"/>"
                + "<drag id=\"d\" ref=\"a\"/></protostyle>");
        View a = layer("a");
        float x = a.getX(), y = a.getY();
        drag(a, 60, 40);
        // Only more than half of each distance is required, leaving room for touch slop.
        assertTrue(a.getX() > x + 30);
        assertTrue(a.getY() > y + 20);
    }

    @Test
    public void scrollLayerScrolls() throws Exception {
        play(HEAD + "<scroll-layer id=\"s\" x=\"0\" y=\"0\" width=\"200\" height=\"200\" contentWidth=\"200\" contentHeight=\"800\">"
                + "<layer id=\"c\" x=\"0\" y=\"0\" width=\"200\" height=\"800\" color=\"green\"/></scroll-layer></protostyle>");
        View s = layer("s");
        // Dragging upward by 120 scrolls the 800-high content within the 200-high layer, so
        // scrollY grows.
        drag(s, 0, -120);
        assertTrue(s.getScrollY() > 0);
    }

    @Test
    public void choosePicksByAnExpression() throws Exception {
        // With the root 300 wide the first condition is false and the second true, so x is set to
        // 40; &lt; escapes the less-than sign inside the attribute.
        play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"100\" height=\"50\" color=\"red\"/>"
                + "<on event=\"load\"><choose>"
                + "<when condition=\"screen.width &lt; 200\"><set ref=\"a\" propertyName=\"x\" to=\"20\"/></when>"
                + "<when condition=\"screen.width == 300\"><set ref=\"a\" propertyName=\"x\" to=\"40\"/></when>"
                + "<otherwise><set ref=\"a\" propertyName=\"x\" to=\"60\"/></otherwise>"
                + "</choose></on></protostyle>");
        idle(500);
        assertEquals(40f, layer("a").getX(), 0.5f);
    }

    @Test
    public void screenWidthReadsTheScreenSize() throws Exception {
        play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"screen.width / 2\" height=\"screen.height / 4\" color=\"red\"/></protostyle>");
        // 300 / 2 = 150 and 400 / 4 = 100, the expressions evaluated against HEAD's size.
        assertEquals(150, layer("a").getWidth());
        assertEquals(100, layer("a").getHeight());
    }

    @Test
    public void blurFilterChangesALayersPixels() throws Exception {
        // Left half black and right half white; column 18 is two pixels left of the edge, within
        // reach of the blur.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, x < 20 ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 picks a free port, read back into the image address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/edge.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        // Native graphics set up their JNI classes on the first thread that decodes a file.
        File warm = File.createTempFile("warm", ".png");
        Files.write(warm.toPath(), png.toByteArray());
        BitmapFactory.decodeFile(warm.getPath());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/edge.png";
            play(HEAD + "<filter filterName=\"blur\" id=\"f\" blurRadius=\"8\"/>"
                    + "<filter filterName=\"blur\" id=\"wide\" blurRadius=\"40\"/>"
                    + "<layer id=\"sharp\" x=\"0\" y=\"0\" width=\"40\" height=\"40\" image=\"url('" + url + "')\"/>"
                    + "<layer id=\"soft\" x=\"0\" y=\"50\" width=\"40\" height=\"40\" image=\"url('" + url + "')\" filter=\"f\"/>"
                    + "<layer id=\"softest\" x=\"0\" y=\"100\" width=\"40\" height=\"40\" image=\"url('" + url + "')\" filter=\"wide\"/>"
                    + "</protostyle>");
            // pixel() returns 0 until a layer has a width, so this waits until all three layers
            // have been laid out and drawn with their images.
            waitFor(() -> pixel(layer("sharp"), 18, 20) != 0 && pixel(layer("soft"), 18, 20) != 0
                    && pixel(layer("softest"), 18, 20) != 0);
            // Without a filter the pixel stays pure opaque black.
            assertEquals(0xFF000000, pixel(layer("sharp"), 18, 20));
            // The low byte is the blue channel; a value between the two bounds means black was
            // mixed with the white half.
            int blurred = pixel(layer("soft"), 18, 20) & 0xFF;
            assertTrue(blurred > 0x20 && blurred < 0xE0);
            // a radius past the blur's 25 is taken as 25
            blurred = pixel(layer("softest"), 18, 20) & 0xFF;
            assertTrue(blurred > 0x20 && blurred < 0xE0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedFilesImageShows() throws Exception {
        // A saved file, as the tabs open it after an import: its markup and its image in the file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                String.format(FileSession.FILE_NAME_FORMAT, "local", "p1", "Saved"));
        // The saved file holds its markup in an xmls table and its images in an assets table keyed
        // by the name the markup uses.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE xmls (body TEXT)");
        db.execSQL("CREATE TABLE assets (id TEXT, data BLOB)");
        db.execSQL("INSERT INTO xmls VALUES (?)", new Object[] {
                HEAD + "<layer id=\"a\" width=\"40\" height=\"40\" image=\"url('box.png')\"/></protostyle>" });
        db.execSQL("INSERT INTO assets VALUES (?, ?)",
                new Object[] { "box.png", Files.readAllBytes(new File("stubs/data/desktop/box.png").toPath()) });
        db.close();
        // The file session is pushed so that the screen's loader reads the markup and box.png from
        // this database.
        FileSession session = new FileSession(file);
        SessionManager.pushSession(session, true);
        try {
            play(new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.uriExtra, Uri.fromFile(file).toString())
                    .putExtra(ProtostyleActivity.nameExtra, "Saved"));
            // The layer's pixel shows the colour of the stored box.png.
            assertEquals(0xFF339933, pixel(layer("a"), 20, 20));
            // read at once, the saved file's markup comes through its session too
            assertNotNull(new ProtostyleLoader(file.toURI().toURL()).read(RuntimeEnvironment.getApplication(),
                    new FrameLayout(RuntimeEnvironment.getApplication())));
            // The layer is still found after the second read of the same file.
            assertNotNull(layer("a"));
        } finally {
            // Removed even when an assertion fails, so the next test does not start with this
            // session.
            SessionManager.removeSession(session, true);
        }
    }

    static int pixel(View v, int x, int y) {
        // An unlaid-out view has width 0; returning 0 avoids creating a zero-sized bitmap, which
        // throws.
        if (v.getWidth() == 0) {
            return 0;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // x and y are in the view's own coordinates, and the bitmap is ARGB_8888, so the alpha is
        // in the top byte.
        v.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void tripleTapOpensTheOverlayAndRestartReloads() throws Exception {
        ProtostyleActivity activity = play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"100\" height=\"50\" color=\"red\"/></protostyle>");
        View first = layer("a");
        PrototypeRootLayout container = container(activity);
        // Three quick taps at one point of the root open the restart overlay.
        for (int i = 0; i < 3; i++) {
            touch(container, MotionEvent.ACTION_DOWN, 150, 300);
            touch(container, MotionEvent.ACTION_UP, 150, 300);
        }
        View restart = activity.findViewById(R.id.restart_overlay_action);
        assertNotNull(restart);
        assertTrue(restart.isShown());
        // Restart closes the overlay and reloads, so layer a comes back as a new view.
        restart.performClick();
        assertNull(activity.findViewById(R.id.restart_overlay_action));
        waitFor(() -> layer("a") != first && layer("a") != null && layer("a").isShown());
        assertNotSame(first, layer("a"));
        assertTrue(layer("a").isShown());
    }

    @Test
    public void backLeavesAndReleasesAnAdHocSession() throws Exception {
        AdHocSession session = new AdHocSession();
        SessionManager.pushSession(session, true);
        // The ad hoc session is pushed before the screen starts and is still held while the screen
        // plays.
        ProtostyleActivity activity = play(HEAD + "<layer id=\"a\" width=\"10\" height=\"10\"/></protostyle>");
        assertTrue(SessionManager.containsSession(session));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Backing out finishes the screen and drops its ad hoc session.
        assertFalse(SessionManager.containsSession(session));
    }

    @Test
    public void aRotationKeepsTheImagesUnderWayAndFinishingDropsThem() throws Exception {
        // This test builds its own controller instead of calling play(), so it pauses the
        // choreographer itself.
        ShadowChoreographer.setPaused(true);
        ActivityController<ProtostyleActivity> screen = Robolectric.buildActivity(ProtostyleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                        .putExtra(ProtostyleActivity.baseNodeExtra, HEAD + "</protostyle>")).setup();
        ResourceDownloadNotifier downloads = Protostyle.getDownloadNotifier();
        // Registers an image download without fetching anything, so the count changes only through
        // the screen's lifecycle.
        downloads.addDownloadItem("http://127.0.0.1/pic.png", DownloadType.IMAGE);
        Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change rotates the screen; the pending download must survive
        // it.
        screen.configurationChange(turned);
        assertEquals(1, downloads.getItemCount(DownloadType.IMAGE));

        screen.get().finish();
        screen.pause().stop().destroy();
        // Finishing before destroy tells the screen it is really gone, and that drops the pending
        // image.
        assertEquals(0, downloads.getItemCount(DownloadType.IMAGE));
    }

    @Test
    public void brokenMarkupShowsAnError() throws Exception {
        // The unclosed layer makes the markup fail to parse; the screen shows an error toast and
        // stays open.
        ProtostyleActivity activity = play("<protostyle><layer id=\"a\"></protostyle>");
        assertEquals(activity.getString(R.string.prototype_load_error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void largePrototypeIsScaledToFitOrFlagged() throws Exception {
        // 640 by 940 does not fit the default Robolectric screen of 320 by 470. Without the
        // scaling setting the root is only flagged, stays at scale 1, and a toast says so.
        String big = "<protostyle width=\"640\" height=\"940\"><layer id=\"a\" width=\"10\" height=\"10\"/></protostyle>";
        PrototypeRootLayout container = container(play(big));
        assertTrue(container.exceedsScreen);
        assertFalse(container.scaled);
        assertEquals(1f, container.getScaleX(), 0f);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_msg_screen_size), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsActivity.scalingKey, true).commit();
        // Clears the first toast so the next check sees only the second screen's.
        ShadowToast.reset();
        container = container(play(big));
        assertTrue(container.scaled);
        // 320 / 640 = 0.5 and 470 / 940 = 0.5, so the root is halved while keeping its 640 layout
        // width.
        assertEquals(0.5f, container.getScaleX(), 0.01f);
        idle(100);
        assertEquals(640, container.getWidth());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_msg_scaled_prototype), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protectedShareAsksForItsPasscode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/share/k", exchange -> {
            // The share answers 401 with a Basic challenge and no body, as a passcode-protected
            // share does.
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"share\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            AdHocSession session = new AdHocSession();
            SessionManager.pushSession(session, true);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.EXTRA_ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/share/k?xml=0.5")
                    .putExtra(ProtostyleActivity.EXTRA_NAME, "");
            ProtostyleActivity activity = Robolectric.buildActivity(ProtostyleActivity.class, intent).setup().get();
            // play() is not used because no prototype will appear; the wait is for the screen to
            // ask for a passcode.
            waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AdHocPasswordActivity.class.getName(), request.intent.getComponent().getClassName());
            // The screen asks for the passcode with request code 33.
            assertEquals(33, request.requestCode);

            // Cancelling the passcode screen finishes the player and drops the ad hoc session.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            assertTrue(activity.isFinishing());
            assertFalse(SessionManager.containsSession(session));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveRefreshShowsChangedMarkup() throws Exception {
        // Held in an array so the handler lambda reads the current markup after the test replaces
        // it.
        String[] markup = { HEAD + "<layer id=\"a\" width=\"10\" height=\"10\"/></protostyle>" };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.xml", exchange -> {
            byte[] body = markup[0].getBytes("UTF-8");
            // The ETag is taken from the markup's hashCode; a matching If-None-Match gets 304 with
            // no body, otherwise 200 with the markup, so only changed markup is sent again.
            String eTag = "\"" + markup[0].hashCode() + "\"";
            exchange.getResponseHeaders().add("ETag", eTag);
            if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        IxletecSession session = new IxletecSession();
        // The session's host has no port; the address in the intent carries it.
        session.setHost("127.0.0.1");
        session.setAuthToken("token");
        SessionManager.pushSession(session, true);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.EXTRA_ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort() + "/p.xml");
            Robolectric.buildActivity(ProtostyleActivity.class, intent).setup();
            waitFor(() -> layer("a") != null);
            assertNotNull(layer("a"));
            markup[0] = HEAD + "<layer id=\"b\" width=\"10\" height=\"10\"/></protostyle>";
            // A later poll receives the new markup, and the reload replaces layer a with layer b.
            waitFor(() -> layer("b") != null);
            assertNotNull(layer("b"));
            assertNull(layer("a"));
        } finally {
            SessionManager.removeSession(session, true);
            server.stop(0);
        }
    }

    @Test
    public void colourNamesPaintAndTheRootIsWhiteByDefault() throws Exception {
        // No colour is set on the root, so white is expected at (200, 300), outside the red layer.
        ProtostyleActivity activity = play("<protostyle width=\"300\" height=\"400\">"
                + "<layer id=\"red\" x=\"0\" y=\"0\" width=\"100\" height=\"50\" color=\"red\"/></protostyle>");
        assertEquals(0xFFFF0000, pixel(layer("red"), 50, 25));
        assertEquals(0xFFFFFFFF, pixel(container(activity), 200, 300));
    }

    @Test
    public void theSameUriOpenedAgainShowsItsLayers() throws Exception {
        // A URI over a pushed session shows that prototype, on a second screen too
        CompanyServer company = new CompanyServer(new File("stubs/data/company"));
        // A company server over the stubs/data/company data, on a free port over HTTPS.
        String cloud = "127.0.0.1:" + company.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE),
                CompanyServer.KEYSTORE_PASSWORD.toCharArray());
        IxletecSession session = new IxletecSession();
        session.setHost(cloud);
        try {
            // Signs in by password to get a token for the pushed session.
            session.setAuthToken(ProtostyleServerUtil.getAuthenticationToken("demo@example.com", "demo-password",
                    "https://" + cloud + CompanyServer.PASSWORD_SIGN_IN_PATH));
            SessionManager.pushSession(session, true);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.EXTRA_ADDRESS, "https://" + cloud + "/demo/index.xml");
            // The same intent opens two screens in turn; each must load the prototype afresh after
            // the one before it was backed out and destroyed.
            for (int i = 0; i < 2; i++) {
                ActivityController<ProtostyleActivity> screen = Robolectric.buildActivity(ProtostyleActivity.class, intent).setup();
                waitFor(() -> container(screen.get()) != null);
                assertTrue(layer("cloud").isShown());
                screen.get().onBackPressed();
                screen.pause().stop().destroy();
            }
        } finally {
            SessionManager.removeSession(session, true);
            company.stop();
        }
    }

    @Test
    public void keyHandlerStartsItsTween() throws Exception {
        ProtostyleActivity activity = play(HEAD + "<layer id=\"a\" x=\"10\" y=\"0\" width=\"100\" height=\"50\"/>"
                + "<key><on event=\"begin\"><tween ref=\"a\" propertyName=\"x\" to=\"150\" duration=\"0.2\"/></on></key></protostyle>");
        // The key handler consumes the key, and its begin event starts the tween to x 150.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        idle(1000);
        assertEquals(150f, layer("a").getX(), 0.5f);
    }

    @Test
    public void aBeginHandlerStartsAnotherTween() throws Exception {
        play(HEAD + "<layer id=\"a\" x=\"0\" y=\"0\" width=\"50\" height=\"50\"/>"
                + "<layer id=\"b\" x=\"0\" y=\"100\" width=\"50\" height=\"50\"/>"
                + "<on event=\"load\"><tween ref=\"a\" propertyName=\"x\" to=\"100\" duration=\"0.2\"><on event=\"begin\">"
                + "<tween ref=\"b\" propertyName=\"x\" to=\"150\" duration=\"0.2\"/></on></tween></on></protostyle>");
        // b's tween starts from a's begin event; the wait ends once b lands exactly on 150.
        waitFor(() -> layer("b").getX() == 150f);
        assertEquals(100f, layer("a").getX(), 0.5f);
        assertEquals(150f, layer("b").getX(), 0.5f);
    }

    @Test
    public void aFlippedCardShowsItsBackFaceInPlace() throws Exception {
        play(HEAD + "<layer id=\"back\" x=\"20\" y=\"20\" width=\"80\" height=\"80\" color=\"blue\"/>"
                + "<layer id=\"card\" x=\"20\" y=\"20\" width=\"80\" height=\"80\" color=\"red\" backLayer=\"back\"/>"
                + "<on event=\"load\"><tween ref=\"card\" propertyName=\"rotationY\" to=\"180\" duration=\"0.2\"/></on></protostyle>");
        // At the end of the 180-degree turn the card is hidden and its back layer stays at the
        // card's position, 20 and 20.
        waitFor(() -> layer("card").getAlpha() == 0f);
        assertEquals(0f, layer("card").getAlpha(), 0f);
        assertEquals(20f, layer("back").getX(), 0.5f);
        assertEquals(20f, layer("back").getY(), 0.5f);
    }

    @Test
    public void mediaLayersReadLayerValuesAndThePlayhead() throws Exception {
        play(HEAD + "<audio-layer id=\"snd\" x=\"10\"/><video-layer id=\"vid\" width=\"40\" height=\"30\"/></protostyle>");
        // Expressions read values from media layers: the x given to the audio layer, a default
        // opacity of 1, and a playhead of 0 for the video with no source.
        PXScriptManager scripts = PXScriptManager.getInstance();
        assertEquals("10", String.valueOf(scripts.evaluate("snd.x")));
        assertEquals("1", String.valueOf(scripts.evaluate("snd.opacity")));
        assertEquals("0", String.valueOf(scripts.evaluate("vid.seekTo")));
    }

    @Test
    public void aFrameCommitMayRegisterForTheNextFrame() throws Exception {
        play(HEAD + "<layer id=\"a\" width=\"10\" height=\"10\"/></protostyle>");
        int[] commits = { 0 };
        // The callback registers itself again from inside commit; more than 5 commits over 10
        // frames of 16 ms shows that registering during a commit carries over to the next frame.
        AnimationManager.getInstance().registerForFrameCommits(new PXFrameCommit() {
            @Override
            public void commit(long timestamp) {
                commits[0]++;
                AnimationManager.getInstance().registerForFrameCommits(this);
            }
        });
        for (int i = 0; i < 10; i++) {
            idle(16);
        }
        assertTrue(commits[0] > 5);
    }

    @Test
    public void aSpringWithoutAnAnchorHeadsForTheDefault() throws Exception {
        // as a tween without a to value does: 0 for x
        play(HEAD + "<layer id=\"a\" x=\"100\" y=\"0\" width=\"50\" height=\"50\"/>"
                + "<on event=\"load\"><spring ref=\"a\" propertyName=\"x\" damping=\"40\" stiffness=\"200\"/></on></protostyle>");
        // Starting from x 100, the spring settles near 0; the wait ends within 0.5 of it.
        waitFor(() -> Math.abs(layer("a").getX()) < 0.5f);
        assertEquals(0f, layer("a").getX(), 1f);
    }

    @Test
    public void aValueSetInPixelsIsAppliedInPixels() {
        // At hdpi a density conversion of 30 would give 45, so the check for 30 shows the value is
        // applied as given.
        RuntimeEnvironment.setQualifiers("hdpi");
        View v = new View(RuntimeEnvironment.getApplication());
        Translation x = new Translation("x");
        x.setTo(30f, 0);
        x.applyTransform(v);
        // The view's x is set only when the pending properties are committed.
        ViewPropertyHandler.ofView(v).commit();
        assertEquals(30f, v.getX(), 0.5f);
    }

    @Test
    public void aSoundStoppedAndPlayedAgainKeepsPlaying() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp3", exchange -> {
            // The body is only 4 bytes; the media info provider below gives the player a 10 s
            // length with no preparation delay.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4]);
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        try {
            play(HEAD + "<audio-layer id=\"snd\" src=\"'http://127.0.0.1:" + server.getAddress().getPort()
                    + "/clip.mp3'\"/></protostyle>");
            MediaLayerElement snd = (MediaLayerElement) AnimationManager.getInstance().getLayerElement("snd");
            PXScriptManager scripts = PXScriptManager.getInstance();
            // play() is called on every round until the element reports playing; the stop and
            // second play then run on a playing sound.
            waitFor(() -> {
                scripts.evaluate("snd.play()");
                return MediaLayerElement.PLAYBACK_STATE_PLAYING.equals(snd.getPlaybackState());
            });
            scripts.evaluate("snd.stop()");
            scripts.evaluate("snd.play()");
            // 40 rounds of 10 ms real time and clock check that the replayed sound is still
            // playing afterwards.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(10);
                idle(10);
            }
            assertEquals(MediaLayerElement.PLAYBACK_STATE_PLAYING, snd.getPlaybackState());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aGifIsFetchedAtItsAddressAsWritten() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 404; the handler only records which path was asked for, so the check is
        // on the address as written, case included.
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            play(HEAD + "<layer id=\"a\" width=\"40\" height=\"40\" image=\"url('http://127.0.0.1:"
                    + server.getAddress().getPort() + "/Spin.gif')\"/></protostyle>");
            // The image is requested in the background, so the wait is for the first recorded
            // request.
            waitFor(() -> !asked.isEmpty());
            assertEquals("/Spin.gif", asked.get(0));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aVectorImageLayerShows() throws Exception {
        // The SVG reference still leaves a loaded prototype with layer a shown.
        ProtostyleActivity activity = play(HEAD + "<layer id=\"a\" width=\"40\" height=\"40\" image=\"url('shape.svg')\"/></protostyle>");
        assertNotNull(container(activity));
        assertTrue(layer("a").isShown());
    }

    @Test
    public void videosBackOnScreenPlayOnFromTheirPlayhead() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ProtostyleActivity activity = play(HEAD + "<video-layer id=\"v1\" width=\"40\" height=\"30\" src=\"url('" + base + "a.mp4')\"/>"
                    + "<video-layer id=\"v2\" y=\"50\" width=\"40\" height=\"30\" src=\"url('" + base + "b.mp4')\"/></protostyle>");
            // Waits until both video downloads are done before the surfaces are swapped.
            waitFor(() -> Protostyle.getDownloadNotifier().getTotalItemsCount() == 0);
            // Both surfaces go and come back, as when the screen is left playing and shown again
            SurfaceTexture texture = new SurfaceTexture(0);
            // Each video's intent extras mark it as playing at 2000 before its surface goes and
            // comes back.
            for (String id : new String[] { "v1", "v2" }) {
                activity.getIntent().putExtra("mediaWasPlaying" + id, true).putExtra("mediaLocation" + id, 2000);
                ViewGroup group = (ViewGroup) layer(id);
                for (int i = 0; i < group.getChildCount(); i++) {
                    // Only TextureView children carry the video surface; destroying and restoring
                    // it stands for leaving and showing the screen again.
                    if (group.getChildAt(i) instanceof TextureView) {
                        TextureView video = (TextureView) group.getChildAt(i);
                        video.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
                        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 40, 30);
                    }
                }
            }
            // Waits again for any download the restored surfaces start.
            waitFor(() -> Protostyle.getDownloadNotifier().getTotalItemsCount() == 0);
            for (String id : new String[] { "v1", "v2" }) {
                MediaLayerElement video = (MediaLayerElement) AnimationManager.getInstance().getLayerElement(id);
                assertEquals(MediaLayerElement.PLAYBACK_STATE_PLAYING, video.getPlaybackState());
                // Each video plays again from its saved playhead, not from 0.
                assertTrue(video.getCurrentPosition() >= 2);
            }
        } finally {
            server.stop(0);
        }
    }
}
