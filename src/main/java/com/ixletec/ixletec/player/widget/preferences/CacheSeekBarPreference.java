/*
 * Lets the user pick a media cache size limit in megabytes on a seek bar dialog, from 1 up to 1000
 * with 500 as the default. When the dialog opens, a line of text below the bar shows free storage
 * and the cache's current size. That text takes a color from classifyCacheLevel, based on how much
 * storage the chosen limit would leave free. onClick saves the bar position as an int preference,
 * and the summary line repeats the current cache size in the same color for the saved value.
 */
package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixletec.ixletec.R;
import com.ixletec.ixletec.player.setting.AccountSettingsActivity;
import com.ixletec.ixletec.player.widget.BlingFonts;
import com.ixletec.ixletec.player.widget.FontType;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.util.StringUtil;

import java.util.Locale;

/**
 * A {@link android.preference.Preference} class responsible for setting the local media cache size
 * limit determined by the user.
 */
public class CacheSeekBarPreference extends BaseSeekBarPreference {

    //===========================================================================================//
    //  Members
    //===========================================================================================//

    private CacheLevel currentLevel = CacheLevel.NONE;
    /**
     * Formatted current cache size, rebuilt each time the dialog view or the summary is built.
     */
    private String sizeLabel;
    /**
     * Free storage in whole megabytes, read once when the preference is created; the integer
     * division drops any partial megabyte.
     */
    private long availableMb = StorageUtil.getAvailableBytes() / SizeUnit.MB.bytes;
    /**
     * Stays null until the dialog view is built; setProgress and setMax treat null as a sign that
     * the bar does not exist yet.
     */
    private TextView sizeText;

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public CacheSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Default and upper limit of the bar, both in the unit set below.
        this.defaultValue = 500;
        this.maxValue = 1000;

        this.unit = "MB";
        this.message = context.getString(R.string.cache_size_change_message);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected View onCreateDialogView() {
        sizeLabel = StorageUtil.formatSize(Protostyle.getInstance().getAssetsCacheService()
                .getCacheSize(context));

        LinearLayout rootView = (LinearLayout) super.onCreateDialogView();
        sizeText = new TextView(context);
        sizeText.setGravity(Gravity.CENTER_HORIZONTAL);
        sizeText.setTextSize(12f);
        sizeText.setTypeface(BlingFonts.getTypeface(FontType.BODY));

        rootView.setPadding(0, 0, 0, 10);
        rootView.addView(sizeText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        sizeText.setText(getContext().getResources().getString(R.string
                .cache_size_available_summary, StorageUtil.formatSize(availableMb * SizeUnit.MB
                .bytes), sizeLabel));

        // These run only after sizeText is set, because the overrides below ignore any call made
        // while it is null.
        setMax(maxValue);
        setProgress(value);

        return rootView;
    }

    /**
     * Clamps to 1 so a zero-size cache is never shown; calls made before the dialog view exists
     * are dropped.
     */
    @Override public final void setProgress(final int progress) {
        if (sizeText != null) {
            super.setProgress(progress > 0 ? progress : 1);
        }
    }

    @Override public final void setMax(final int max) {
        if (sizeText != null) {
            super.setMax(max);
        }
    }

    /**
     * Each move is clamped to at least 1 and classified again; the text color changes only when
     * the level changes.
     */
    @Override public void onProgressChanged(SeekBar seekBar, final int progress, final boolean
            fromUser) {
        super.onProgressChanged(seekBar, progress > 0 ? progress : 1, fromUser);
        final CacheLevel level = classifyCacheLevel(progress > 0 ? progress : 1);
        if (level != null && level != currentLevel) {
            currentLevel = level;
            sizeText.setTextColor(currentLevel.color);
        }
    }

    /**
     * Reads the bar directly, so the saved value is the position the user left it at, clamped to
     * 1; the dialog is dismissed even when nothing is persisted.
     */
    @Override public void onClick(View v) {

        if (shouldPersist()) {
            this.value = seekBar.getProgress();
            this.value = this.value > 0 ? this.value : 1;
            persistInt(this.value);
            this.callChangeListener(this.value);
        }

        getDialog().dismiss();
    }

    /**
     * Sorts a limit by the megabytes it would leave free: zero or fewer gives RED, under 50 gives
     * ORANGE, and 50 or more gives NONE. For example, with 520 MB free, a limit of 500 leaves 20
     * and gives ORANGE, while a limit of 600 leaves -80 and gives RED. It reads currentLevel but
     * never changes it.
     */
    private CacheLevel classifyCacheLevel(int progress) {
        // Determine the cache size color-level:
        CacheLevel retValue = currentLevel;

        final long leftOver = availableMb - progress;
        // Progress is never below 1, so size 0 is never selected.
        // Zone 0 / Red:
        if (leftOver <= 0) {
            if (currentLevel != CacheLevel.RED) {
                retValue = CacheLevel.RED;
            }
        // Zone 1 / Orange:
        } else if (leftOver > 0 && leftOver < 50) {
            if (currentLevel != CacheLevel.ORANGE) {
                 retValue = CacheLevel.ORANGE;
            }
        // Zone 2 / None:
        } else if (leftOver >= 50) {
            if (currentLevel != CacheLevel.NONE) {
                retValue = CacheLevel.NONE;
            }
        }

        return retValue;
    }

    /**
     * After the dialog closes, with either result, asks the hosting settings activity to rebuild
     * its fragment when the context is that activity.
     */
    @Override protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        final Context context = this.getContext();
        if (context instanceof AccountSettingsActivity) {
            ((AccountSettingsActivity) context).resetFragment();
        }
    }

    /**
     * Rebuilds the summary around the given text and the current cache size. Coloring is skipped
     * when persisting is off or when the dependency preference is stored as false; a missing key
     * counts as enabled.
     */
    @Override public void setSummary(CharSequence summary) {
        sizeLabel = StorageUtil.formatSize(Protostyle.getInstance().getAssetsCacheService()
                .getCacheSize(context));
        final String localeSummary = String.format(Locale.US, getContext().getResources()
                .getString(R.string.cache_size_inuse_summary), summary, sizeLabel);

        String key = this.getDependency();
        // If the dependency is disabled then we can ignore the custom summary coloring:
        boolean dependencyEnabled = true;
        if (!StringUtil.isEmpty(key)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            dependencyEnabled = prefs.getBoolean(key, true);
        }

        if (shouldPersist() && dependencyEnabled) {
            // Colors by the saved limit, not the bar position, and falls back to the default when
            // nothing has been saved yet.
            CacheLevel level = this.classifyCacheLevel(getPersistedInt(defaultValue));
            if (level != null) {
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(level.color);
                SpannableString coloredSummary = new SpannableString(localeSummary);
                coloredSummary.setSpan(colorSpan, 0, coloredSummary.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                super.setSummary(coloredSummary);
            } else {
                super.setSummary(localeSummary);
            }
        } else {
            super.setSummary(localeSummary);
        }
    }
}
