package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.ixletec.protostyle.Protostyle;

/**
 * A {@link android.preference.Preference} class responsible for clearing the local media cache data
 */
public class CacheClearPreference extends DialogPreference {

    //===========================================================================================//
    //  Members
    //===========================================================================================//

    private static final String TAG = CacheClearPreference.class.getSimpleName();

    //===========================================================================================//
    //  Constructors
    //===========================================================================================//

    /**
     * Constructor
     *
     * @param context      A {@link Context} instance
     * @param attrs        A set of XML attributes defined for this class to instantiate
     * @param defStyleAttr The style attribute defined in the current theme
     */
    public CacheClearPreference(final Context context, final AttributeSet attrs, final int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Constructor
     *
     * @param context A {@link Context} instance
     * @param attrs   A set of XML attributes defined for this class to instantiate
     */
    public CacheClearPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    //===========================================================================================//
    //  Override
    //===========================================================================================//

    @Override protected void onDialogClosed(final boolean positiveResult) {
        // A negative result (cancel) falls through and clears nothing.
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            final Context context = this.getContext();
            // Posted on the calling thread's looper 500 ms later, so it runs after the synchronous
            // clearing below has finished.
            new Handler().postDelayed(new CacheClearTask(this, context), 500);

            // If the engine is running, let it clear its cache:
            if (Protostyle.getInstance().getAssetsCacheService() != null) {
                // With the engine up, clearing goes through its cache manager, and no files or
                // database are deleted here.
                Protostyle.getInstance().getAssetsCacheService().cleanCache();
            }
        }
    }
}
