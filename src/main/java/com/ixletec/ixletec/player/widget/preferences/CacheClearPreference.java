package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.io.File;
import java.io.IOException;

import unnamed.BridgeContainer;
import unnamed.CacheClearTask;
import unnamed.ConfirmationDialogPreference;
import unnamed.DatabaseHelper;
import unnamed.EngineManager;
import unnamed.FileHelper;
import unnamed.LogUtil;

/**
 * A {@link android.preference.Preference} class responsible for clearing the local media cache data
 */
public class CacheClearPreference extends ConfirmationDialogPreference {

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
            if (EngineManager.getEngine() != null) {
                // With the engine up, clearing goes through its cache manager, and no files or
                // database are deleted here.
                BridgeContainer.getInstance().cacheManager.clearCache();
            } else {
                // Engine's not running so just clear cache manually:
                if (context != null) {
                    final File cacheDir = BridgeContainer.getCacheDir(context);
                    if (cacheDir != null && cacheDir.exists()) {
                        try {
                            // A failure is logged and the database deletion below still runs.
                            FileHelper.deleteRecursively(cacheDir);
                        } catch (IOException ex) {
                            LogUtil.logError(TAG, ex, "Error deleting Acme cache content");
                        }
                    }

                    // This should delete the entire local SQLite database
                    final boolean success = context.deleteDatabase(DatabaseHelper.DATABASE_NAME);
                    // A false result is only logged; the dialog has already closed.
                    if (!success) {
                        LogUtil.logError(TAG, "Acme DB " +
                                "could not be deleted");
                    }
                }
            }
        }
    }
}
