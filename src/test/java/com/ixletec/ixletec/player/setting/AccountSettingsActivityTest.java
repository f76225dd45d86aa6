/*
 * Drives the account settings screen under Robolectric against the library's asset cache. Each
 * test starts with 300000 bytes cached and the cache volume's free space faked. It opens the
 * screen, clicks preference rows through their list adapter and works the dialogs those rows show.
 * The tests cover the limit summary's text and colour with the slider that saves a new limit,
 * Clear cache emptying the cache only on the positive button, and writes evicting the oldest files
 * once the limit switch is on. The static click and find helpers are package-visible and reused by
 * the settings screen test.
 */
package com.ixletec.ixletec.player.setting;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ixletec.ixletec.player.widget.preferences.CacheLevel;
import com.ixletec.ixletec.player.widget.preferences.StorageUtil;
import com.ixletec.protostyle.AssetsCacheService;
import com.ixletec.protostyle.Protostyle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache limit and Clear cache, on the asset cache that the app installs. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    /**
     * Taken from the Protostyle singleton rather than built here; the asserts read its size after
     * the screen has acted.
     */
    private AssetsCacheService cache;

    /**
     * Runs before each test. It fakes the cache volume as 200000 blocks with 133120 free and
     * available, which at the shadow's 4096-byte block size is 545259520 bytes, the 520 MB noted
     * below. It then caches one 300000-byte asset, so every test starts with that much in use.
     */
    @Before
    public void fillCache() {
        // 520 MB free on the cache volume
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 200000, 133120, 133120);
        cache = Protostyle.getInstance().getAssetsCacheService();
        cache.cacheAsset(new ByteArrayInputStream(new byte[300000]), "https://host/a.png");
    }

    /**
     * Finds the row whose adapter item is the very preference object for the key, compared by
     * identity, and clicks it through the ListView so the preference's own click handling runs.
     * The main looper is idled before, so pending work such as filling the list has run, and
     * after, so dialogs and posted work appear. A key with no row fails with an AssertionError.
     */
    static void click(PreferenceFragment fragment, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                View row = adapter.getView(i, null, list);
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * setup takes the activity through create, start and resume, and the preference fragment is
     * the one placed in android.R.id.content.
     */
    private static PreferenceFragment open() {
        AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CharSequence limitSummary(PreferenceFragment fragment) {
        return fragment.findPreference(AccountSettingsActivity.cacheSizeLimitKey).getSummary();
    }

    /**
     * Expects the summary to be a Spanned with at least one colour span; a plain string or a
     * span-less summary fails with a cast or index error.
     */
    private static int colorOf(CharSequence summary) {
        ForegroundColorSpan[] spans = ((Spanned) summary).getSpans(0, summary.length(), ForegroundColorSpan.class);
        return spans[0].getForegroundColor();
    }

    @Test
    public void showsTheSizeInUseAndKeepsANewLimitColouredByFreeSpace() {
        PreferenceFragment fragment = open();
        CharSequence summary = limitSummary(fragment);
        // With no limit saved, the summary opens with 500 MB and also shows the 300000 bytes in
        // use, formatted by the same StorageUtil call.
        assertTrue(summary.toString(), summary.toString().startsWith("500 MB"));
        assertTrue(summary.toString(), summary.toString().contains(StorageUtil.formatSize(300000)));
        // 500 of 520 MB free leaves less than 50 MB
        assertEquals(CacheLevel.ORANGE.color, colorOf(summary));

        // Opens the slider dialog, whose progress counts megabytes and starts at the current 500.
        click(fragment, AccountSettingsActivity.cacheSizeLimitKey);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = find((ViewGroup) dialog.getWindow().getDecorView(), SeekBar.class);
        assertEquals(500, seekBar.getProgress());
        // 600 MB is more than the 520 MB free, so after saving, the colour moves from orange to
        // red.
        seekBar.setProgress(600);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so any work the button posts has run before the stored value and summary are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The limit is stored as an int of megabytes under the same key the preference uses.
        assertEquals(600, PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
                .getInt(AccountSettingsActivity.cacheSizeLimitKey, 0));
        summary = limitSummary(fragment);
        assertTrue(summary.toString(), summary.toString().startsWith("600 MB"));
        assertEquals(CacheLevel.RED.color, colorOf(summary));

        // The slider never goes below 1 MB
        click(fragment, AccountSettingsActivity.cacheSizeLimitKey);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find((ViewGroup) dialog.getWindow().getDecorView(), SeekBar.class).setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(limitSummary(fragment).toString().startsWith("1 MB"));
    }

    @Test
    public void clearEmptiesTheCacheOnlyAfterConfirming() {
        PreferenceFragment fragment = open();

        // The clear row is found by its literal key, as no constant is used for it here.
        click(fragment, "cache_clear");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Advances the looper clock by a second so that delayed work, not only immediate work, has
        // run before the size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cancelling leaves the 300000 bytes written in setup untouched.
        assertEquals(300000, cache.getCacheSize(fragment.getActivity()));

        click(fragment, "cache_clear");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, cache.getCacheSize(fragment.getActivity()));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        // The summary is refreshed in place, without reopening the screen, to show zero in use.
        assertTrue(limitSummary(fragment).toString(), limitSummary(fragment).toString()
                .contains("in use: " + StorageUtil.formatSize(0)));
    }

    @Test
    public void writesRemoveTheOldestFilesWhileTheLimitIsOn() {
        // With the switch off and the limit at 1 MB, the next writes keep everything: 300000 +
        // 400000 + 400000 = 1100000 bytes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AccountSettingsActivity.cacheLimitEnabledKey, false)
                .putInt(AccountSettingsActivity.cacheSizeLimitKey, 1).commit();
        // a.png is backdated by a minute so it is the oldest by modification time; b and c are
        // written now.
        cache.getCachedAssetFile("https://host/a.png").setLastModified(System.currentTimeMillis() - 60000);
        cache.cacheAsset(new ByteArrayInputStream(new byte[400000]), "https://host/b.png");
        cache.cacheAsset(new ByteArrayInputStream(new byte[400000]), "https://host/c.png");
        assertEquals(1100000, cache.getCacheSize(null));

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AccountSettingsActivity.cacheLimitEnabledKey, true).commit();
        // Once the switch is on, writing 100 bytes removes only a.png: 1100100 − 300000 = 800100,
        // which is under 1 MB in decimal or binary units, so b and c stay.
        cache.cacheAsset(new ByteArrayInputStream(new byte[100]), "https://host/d.png");
        assertEquals(800100, cache.getCacheSize(null));
        // An evicted URL has no cached file, so the lookup gives null.
        assertNull(cache.getCachedAssetFile("https://host/a.png"));
    }

    /**
     * Searches depth first in child order, checking each child before descending into it. It
     * returns the first view that is an instance of the type, subclasses included, or null when
     * none is found.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
