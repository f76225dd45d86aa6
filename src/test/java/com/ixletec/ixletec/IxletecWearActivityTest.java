/*
 * Runs the phone player and the watch activity together under Robolectric. The phone publishes its
 * prototype as data items through Wearable.DataApi, and the watch builds views from them under a
 * PrototypeRootLayout. Before each test the data layer's stored items are emptied through
 * reflection, and every started activity is recorded so it can be torn down afterwards. Background
 * work is awaited by idling the main looper in waitFor.
 */
package com.ixletec.ixletec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.ixletec.ixletec.player.ProtostyleActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch screen shows what the phone player sends through the in-process data layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h240dp-mdpi")
public class IxletecWearActivityTest {

    private static final String MARKUP = "<protostyle width=\"200\" height=\"400\" color=\"#203040\">"
            + "<layer id=\"box\" x=\"20\" y=\"40\" width=\"100\" height=\"50\" color=\"red\"/></protostyle>";

    /**
     * Every controller started by a test, so closeScreens can destroy all of them.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void emptyDataLayer() throws Exception {
        // The data layer lives as long as the process; each test starts with nothing sent.
        Field items = DataApi.class.getDeclaredField("items");
        // The field is not public, so it must be made accessible before it can be read and
        // cleared.
        items.setAccessible(true);
        ((Map<?, ?>) items.get(Wearable.DataApi)).clear();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void showsThePrototypePlayedOnThePhoneFittedToTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                .putExtra(ProtostyleActivity.baseNodeExtra, MARKUP);
        start(Robolectric.buildActivity(ProtostyleActivity.class, intent));
        // Waits until the phone has published exactly one item, so the watch starts with the
        // prototype already sent.
        waitFor(() -> Wearable.DataApi.getDataItems(null).await().getCount() == 1);

        IxletecWearActivity watch = start(Robolectric.buildActivity(IxletecWearActivity.class));
        PrototypeRootLayout root = rootLayout(watch);
        waitFor(() -> root.getChildCount() > 0);
        View box = root.getChildAt(0);
        // The layer keeps its prototype size; fitting to the screen is done by scaling the root
        // instead.
        assertEquals(100, box.getLayoutParams().width);
        assertEquals(50, box.getLayoutParams().height);
        // 200 x 400 on a 240 x 240 screen: scaled by 0.6 and centred across.
        assertEquals(0.6f, root.getScaleX(), 1e-4f);
        assertEquals(0.6f, root.getScaleY(), 1e-4f);
        // 0.6 is the smaller of 240/200 and 240/400, so the 400-tall prototype fills the height;
        // its width becomes 120, leaving (240 - 120) / 2 = 60 on the left.
        assertEquals(60f, root.getX(), 1e-3f);
        // The color attribute arrives as an opaque ARGB value.
        assertEquals(0xff203040, ((ColorDrawable) root.getBackground()).getColor());

        // Three taps at the screen center must bring up the overlays, with restart shown and the
        // record action hidden.
        for (int i = 0; i < 3; i++) {
            tap(watch);
        }
        ViewGroup screen = (ViewGroup) root.getParent();
        View restart = screen.findViewById(R.id.restart_overlay);
        assertNotNull(screen.findViewById(R.id.back_overlay));
        assertTrue(restart.isShown());
        assertTrue(!screen.findViewById(R.id.record_overlay_action).isShown());

        // Restart removes its overlay, and the prototype is then rebuilt as new views.
        restart.performClick();
        assertNull(screen.findViewById(R.id.restart_overlay));
        // Waits for a different view instance, not just any child.
        waitFor(() -> root.getChildCount() > 0 && root.getChildAt(0) != box);
        assertNotSame(box, root.getChildAt(0));
    }

    @Test
    public void imagesTravelAsAssetsWhenThePhoneReconnects() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 on loopback lets the system pick a free port; the server answers with the 8 x 6
        // PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // The image attribute holds a single-quoted URL that points at this test server.
            String markup = "<protostyle width=\"240\" height=\"240\"><layer id=\"pic\" width=\"80\" height=\"60\" "
                    + "image=\"'http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png'\"/></protostyle>";
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                    .putExtra(ProtostyleActivity.baseNodeExtra, markup);
            ActivityController<ProtostyleActivity> phone = Robolectric.buildActivity(ProtostyleActivity.class, intent);
            start(phone);
            View phoneScreen = phone.get().getWindow().getDecorView();
            // Waits until the phone shows the downloaded bitmap.
            waitFor(() -> bitmapIn(phoneScreen) != null);
            // The image came after the first send; the next connection sends it along.
            phone.pause().stop().start().resume();
            // The asset sits on the first entry of the item's "children" array, which is the
            // layer.
            waitFor(() -> sentLayer().getAsset("image") != null);

            IxletecWearActivity watch = start(Robolectric.buildActivity(IxletecWearActivity.class));
            waitFor(() -> bitmapIn(rootLayout(watch)) != null);
            // The bitmap size matches the source PNG, showing the watch decoded the sent asset.
            assertEquals(8, bitmapIn(rootLayout(watch)).getWidth());
            assertEquals(6, bitmapIn(rootLayout(watch)).getHeight());
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void rootLayoutListenersSeeEveryEventOfAGestureAChildKeepsToItself() {
        IxletecWearActivity watch = start(Robolectric.buildActivity(IxletecWearActivity.class));
        PrototypeRootLayout root = rootLayout(watch);
        List<Integer> seen = new ArrayList<Integer>();
        // Returns false, so the listener only observes and consumes nothing.
        root.addTouchListener(event -> {
            seen.add(event.getActionMasked());
            return false;
        });
        // A view that takes the gesture and keeps it from its parents, as a scroll layer does
        View child = new View(watch);
        child.setOnTouchListener((v, event) -> {
            // The child asks its parents not to intercept on every event; the assertion still
            // requires the root listener to see down, move and up.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        });
        root.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs layout so the child has a size and is hit at 120, 120, the screen's center.
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 120, 120, 0);
            watch.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), seen);
    }

    @Test
    public void staysEmptyWithoutADataItem() {
        IxletecWearActivity watch = start(Robolectric.buildActivity(IxletecWearActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With the data layer emptied in @Before, the watch shows no children and does not finish.
        assertEquals(0, rootLayout(watch).getChildCount());
        assertTrue(!watch.isFinishing());
    }

    private <T extends android.app.Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        // setup takes the activity through create, start, postCreate, resume and visible.
        return controller.setup().get();
    }

    private static PrototypeRootLayout rootLayout(IxletecWearActivity watch) {
        ViewGroup content = watch.findViewById(android.R.id.content);
        // Expects the root layout to be the first view under the content frame.
        return (PrototypeRootLayout) content.getChildAt(0);
    }

    private static void tap(IxletecWearActivity watch) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 120, 120, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 120, 0);
        watch.dispatchTouchEvent(down);
        watch.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private static DataMap sentLayer() {
        DataItemBuffer items = Wearable.DataApi.getDataItems(null).await();
        return DataMapItem.fromDataItem(items.get(0)).getDataMap().getDataMapArrayList("children").get(0);
    }

    private static Bitmap bitmapIn(View view) {
        // Searches depth-first and returns the first ImageView that holds a BitmapDrawable.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap bitmap = bitmapIn(((ViewGroup) view).getChildAt(i));
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the screens' background work has delivered. */
    private static void waitFor(BooleanSupplier condition) {
        // After 10 seconds without the condition holding, the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling runs the main-thread work posted by background threads; the short sleep gives
            // those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
