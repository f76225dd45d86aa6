/*
 * Checks the video sharing screen against apps registered in the shadow package manager. setUp
 * writes a short video file and routes the media store's first insert to an in-memory stream. Each
 * test registers apps, opens the screen on that file, and reads the labels of the listed rows.
 * Tapping a row must send or view the media store copy rather than the file path, and the copy
 * must hold the file's bytes.
 */
package com.ixletec.ixletec.player.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixletec.ixletec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * The sharing screen lists the apps that take a video, sends the video to the tapped one, and
 * closes on Close.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSharingActivityTest {

    /**
     * A fixed few bytes; the tests only check that they reach the copy unchanged.
     */
    private static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
    /**
     * The URI the screen's media store copy is expected to get.
     */
    private static final Uri COPY = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");

    private File video;
    /**
     * Collects whatever the screen writes to COPY.
     */
    private ByteArrayOutputStream copied = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        this.video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Demo-1.mp4");
        try (FileOutputStream out = new FileOutputStream(this.video)) {
            out.write(VIDEO);
        }
        // The media store's copy: Robolectric numbers the first insert 1.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(COPY, this.copied);
    }

    private static void addApp(String packageName, String label, String action, String type) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        // The label set here is the text the screen shows for the app.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity intents resolve only to filters with the default category, so every
        // app's filter gets it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A malformed type is a fault in the test itself, so it fails the test as an
            // assertion.
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private VideoSharingActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoSharingActivity.class)
                .putExtra(VideoSharingActivity.EXTRA_PROTOTYPE_NAME, "Demo")
                .putExtra(VideoSharingActivity.EXTRA_VIDEO_PATH, this.video.getAbsolutePath());
        return Robolectric.buildActivity(VideoSharingActivity.class, intent).setup().get();
    }

    private static String label(ViewGroup apps, int i) {
        // Reads the name text of row i in the app list.
        return ((TextView) apps.getChildAt(i).findViewById(R.id.sharing_app_name)).getText().toString();
    }

    @Test
    public void tapSendsTheVideoToTheChosenAppAndCloseFinishes() {
        addApp("com.google.android.gm", "Mail", Intent.ACTION_SEND, "video/*");
        VideoSharingActivity activity = open();
        ViewGroup apps = activity.findViewById(R.id.video_receiver_apps);
        assertEquals(1, apps.getChildCount());
        assertEquals("Mail", label(apps, 0));

        // Clicking the row's name alone is enough to send.
        apps.getChildAt(0).findViewById(R.id.sharing_app_name).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.Main"), sent.getComponent());
        assertEquals("video/mp4", sent.getType());
        assertEquals("Demo", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // EXTRA_STREAM carries the media store copy, and the copy's bytes must equal VIDEO.
        assertEquals(COPY, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(VIDEO, this.copied.toByteArray());

        activity.findViewById(R.id.close_sharing).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDefaultViewerComesFirstAndViewsTheVideoAndOnlyRegisteredAppsAreListed() {
        addApp("com.google.android.youtube", "Videos", Intent.ACTION_SEND, "video/*");
        addApp("com.dropbox.android", "Box", Intent.ACTION_SEND, "*/*");
        addApp("org.example.unlisted", "Any", Intent.ACTION_SEND, "video/*");
        addApp("org.example.gallery", "Gallery", Intent.ACTION_VIEW, "image/*");
        VideoSharingActivity activity = open();
        ViewGroup apps = activity.findViewById(R.id.video_receiver_apps);
        assertEquals(3, apps.getChildCount());
        // The viewing app comes first though its filter is for images; the two sending apps
        // follow, Box before Videos.
        assertEquals("Gallery", label(apps, 0));
        assertEquals("Box", label(apps, 1));
        assertEquals("Videos", label(apps, 2));

        // The row's image is tappable too, and opens the copy with ACTION_VIEW, passing it as the
        // data URI rather than as a stream.
        apps.getChildAt(0).findViewById(R.id.sharing_app_image).performClick();
        Intent viewed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewed.getAction());
        assertEquals("org.example.gallery", viewed.getComponent().getPackageName());
        assertEquals(COPY, viewed.getData());
    }
}
