/*
 * Plays a one-node prototype in the player screen and records it, checking the countdown badge,
 * the video file and the hand-off to the sharing screen. setUp registers an encoder for the
 * recorder's MIME type and opens the player with a 100 by 160 prototype. It then waits until the
 * prototype is laid out and sets the recording time to one second. record shows the overlay and
 * taps Record, and assertShared waits for the sharing screen and checks that the file holds whole
 * frames. Tests set preferences before recording and read frame bytes from the movies directory.
 */
package com.ixletec.ixletec.player.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixletec.ixletec.PrototypeRootLayout;
import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.ProtostyleActivity;
import com.ixletec.ixletec.player.setting.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/**
 * Record on a playing prototype: the countdown badge, then the video and the sharing screen.
 * Robolectric's MediaCodec does not encode: here it is given a pass-through "encoder", so the
 * file holds the frames as the recorder hands them over (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRecorderTest {

    private ActivityController<ProtostyleActivity> controller;
    private ProtostyleActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowMediaCodec.addEncoder(ScreenRecorder.MIME_TYPE,
                new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtostyleActivity.class)
                .putExtra(ProtostyleActivity.baseNodeExtra, "<protostyle width=\"100\" height=\"160\" color=\"#3366cc\"/>")
                .putExtra(ProtostyleActivity.nameExtra, "Demo");
        this.controller = Robolectric.buildActivity(ProtostyleActivity.class, intent).setup();
        this.activity = this.controller.get();
        // The prototype is built after setup, so recording waits up to 30 s for a root with a real
        // width.
        assertTrue(waitFor(() -> prototype() != null && prototype().getWidth() > 0, 30));
        // One second keeps the tests that wait for the time to run out short; tests that must
        // outlast it set 60.
        setRecordingTime("1");
    }

    private PrototypeRootLayout prototype() {
        return find(this.activity.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth first for the first PrototypeRootLayout that has a parent, so a
     * detached root is skipped.
     */
    private static PrototypeRootLayout find(View view) {
        if (view instanceof PrototypeRootLayout && view.getParent() != null) {
            return (PrototypeRootLayout) view;
        }
        // The instanceof test in the condition ends the loop at once on leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PrototypeRootLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Robolectric fakes the clock of the code it loads; Instant.now() is the real one. The
        // recorder's classes are loaded and instrumented on first use: allow for it. The countdown
        // reads the fake clock and the recording thread paces its frames in real time: each step
        // lets 10 ms of real time pass before the main looper's 10 ms, so the two keep in step.
        for (Instant end = Instant.now().plusSeconds(seconds); !condition.getAsBoolean() && Instant.now().isBefore(end);) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Returns the final check instead of failing, so callers choose assertTrue or assertFalse;
        // the last test needs false.
        return condition.getAsBoolean();
    }

    private void setRecordingTime(String seconds) {
        // The time is stored as a string, and commit writes it before the test goes on to tap
        // Record.
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit()
                .putString(SettingsActivity.videoRecordingTimeKey, seconds).commit();
    }

    /** Shows the overlay (volume key) and taps Record; returns the countdown badge. */
    private View record() {
        this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        this.activity.findViewById(R.id.record_overlay_action).performClick();
        View badge = this.activity.findViewById(R.id.recording_indicator_countdown);
        assertNotNull(badge);
        // The badge exists straight after the click, with no idling, and draws a
        // CountdownDrawable.
        assertTrue(badge.getBackground() instanceof CountdownDrawable);
        return badge;
    }

    /** The sharing screen opens with the prototype's name and the written video. */
    private Intent assertShared() throws InterruptedException {
        // Peeking leaves the intent queued, so the get on the next line reads the same one.
        assertTrue(waitFor(() -> shadowOf(this.activity).peekNextStartedActivity() != null, 30));
        Intent started = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(VideoSharingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Demo", started.getStringExtra(VideoSharingActivity.EXTRA_PROTOTYPE_NAME));
        File video = new File(started.getStringExtra(VideoSharingActivity.EXTRA_VIDEO_PATH));
        // 100 x 160 px at half size, in 16-pixel blocks: frames of 48 x 80 in YUV 4:2:0.
        assertTrue(video.length() > 0);
        // 48 * 80 * 3 / 2 = 5760 bytes per frame: 3840 of luma plus 1920 of chroma, and the file
        // must hold whole frames only.
        assertEquals(0, video.length() % (48 * 80 * 3 / 2));
        // The badge is gone once recording has ended.
        assertNull(this.activity.findViewById(R.id.recording_indicator_countdown));
        return started;
    }

    @Test
    public void recordingEndsWhenTheTimeRunsOut() throws Exception {
        record();
        assertShared();
    }

    @Test
    public void tappingTheBadgeStopsTheRecording() throws Exception {
        setRecordingTime("60");
        View badge = record();
        File dir = this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // Waits until some bytes are written, so the tap stops a recording that already holds
        // data.
        assertTrue(waitFor(() -> dir.listFiles().length > 0 && dir.listFiles()[0].length() > 0, 30));
        // A down and an up at the same point 50 ms apart count as a tap, not a drag, and stop the
        // recording.
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The badge goes away as soon as the tap is handled, before the video is passed on.
        assertNull(this.activity.findViewById(R.id.recording_indicator_countdown));
        assertShared();
    }

    @Test
    public void draggingTheBadgeMovesItAndRecordingGoesOn() {
        View badge = record();
        // A drag moves the badge's parent control, so the control's x is what gets measured.
        View control = (View) badge.getParent();
        shadowOf(Looper.getMainLooper()).idle();
        float x = control.getX();
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger moves 100 px to the right, so the control must end 100 px further right,
        // within half a pixel.
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 110, 10, 0));
        badge.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 110, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x + 100, control.getX(), 0.5f);
        // A drag must not stop the recording, so the badge is still shown.
        assertNotNull(this.activity.findViewById(R.id.recording_indicator_countdown));
    }

    @Test
    public void theSettingsCanRestartThePrototypeBeforeRecording() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit()
                .putBoolean(SettingsActivity.videoRestartPrototypeKey, true).commit();
        this.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        this.activity.findViewById(R.id.record_overlay_action).performClick();
        // With restart on, no badge appears right after the click; it shows up only later.
        assertNull(this.activity.findViewById(R.id.recording_indicator_countdown));
        assertTrue(waitFor(() -> this.activity.findViewById(R.id.recording_indicator_countdown) != null, 30));
    }

    @Test
    public void touchesAreDrawnIntoTheVideo() throws Exception {
        setRecordingTime("60");
        View badge = record();
        PrototypeRootLayout prototype = prototype();
        prototype.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 24, 40, 0));
        File dir = this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        int frame = 48 * 80 * 3 / 2;
        // At least three whole frames are written after the touch went down, so the last frame is
        // drawn with the touch on screen.
        assertTrue(waitFor(() -> dir.listFiles()[0].length() >= 3 * frame, 30));
        badge.performClick();
        Intent started = assertShared();
        byte[] bytes = Files.readAllBytes(new File(started.getStringExtra(VideoSharingActivity.EXTRA_VIDEO_PATH)).toPath());
        // The last frame's luma: light grey where the finger is, the prototype's blue far from it.
        int last = bytes.length - frame;
        // Luma rows are 48 bytes wide. Offset 20*48+12 is pixel (12, 20), the half-size spot of
        // the touch at (24, 40), and 70*48+44 is pixel (44, 70), far from it. The first must be
        // brighter by more than 40.
        assertTrue((bytes[last + 20 * 48 + 12] & 0xff) > (bytes[last + 70 * 48 + 44] & 0xff) + 40);
    }

    @Test
    public void leavingThePlayerDropsTheRecording() throws Exception {
        record();
        // Pausing the player mid-recording drops it: no file is left, the badge is gone, and no
        // sharing screen opens within 3 s.
        this.controller.pause();
        File dir = this.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        assertEquals(0, dir.list().length);
        assertNull(this.activity.findViewById(R.id.recording_indicator_countdown));
        assertFalse(waitFor(() -> shadowOf(this.activity).peekNextStartedActivity() != null, 3));
    }
}
