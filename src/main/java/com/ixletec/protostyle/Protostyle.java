/*
 * Process-wide singleton that holds shared library state. It keeps the application context
 * statically, together with a lazily created RenderScript, a download notifier, a pluggable assets
 * cache service and a downsampling flag. Callers should set the context before using anything that
 * depends on it.
 */
package com.ixletec.protostyle;

import android.content.Context;
import android.support.v8.renderscript.RenderScript;

import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ResourceDownloadNotifier;
import com.ixletec.protostyle.util.StringUtil;

/**
 * Main class entry point for the library
 */
public class Protostyle {

    private static Protostyle instance;
    /**
     * Always holds an application context (or null), so no Activity is kept alive through this
     * static field.
     */
    private static Context applicationContext;

    private ResourceDownloadNotifier notifier;
    private AssetsCacheService assetsCacheService;

    private boolean downsamplingEnabled;

    private RenderScript renderScript;

    public static String IXLETEC_DB_FILE_EXTENSION = ".ixletec";

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static Protostyle getInstance() {
        synchronized (Protostyle.class) {
            if (instance == null) {
                instance = new Protostyle();
            }
        }
        return instance;
    }

    /**
     * Returns null until an app context is set. After that, one RenderScript is created on first
     * use and reused; creation is not synchronized.
     */
    public RenderScript getRenderScript() {
        if ((renderScript == null) && (applicationContext != null)) {
            renderScript = RenderScript.create(applicationContext);
        }
        return renderScript;
    }

    /**
     * Stores the context's application context; passing null clears it.
     */
    public static void setAppContext(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        } else {
            applicationContext = null;
        }
    }

    public static Context getAppContext() {
        return applicationContext;
    }

    /**
     * True only when an authenticated session exists and its token is non-empty.
     */
    public static boolean hasAuthToken() {
        Session session = SessionManager.getAuthenticatedSession();
        return (session != null) && !StringUtil.isEmpty(session.getAuthToken());
    }

    public static ResourceDownloadNotifier getDownloadNotifier() {
        return getInstance().getNotifier();
    }

    /**
     * Lazily created under the instance lock, so all callers share one notifier.
     */
    private ResourceDownloadNotifier getNotifier() {
        synchronized (this) {
            if (notifier == null) {
                notifier = new ResourceDownloadNotifier();
            }
        }
        return notifier;
    }

    public void setAssetsCacheService(AssetsCacheService cacheService) {
        assetsCacheService = cacheService;
    }

    public AssetsCacheService getAssetsCacheService() {
        return assetsCacheService;
    }

    public boolean isDownsamplingEnabled() {
        return downsamplingEnabled;
    }

    public void setDownsamplingEnabled(boolean enabled) {
        downsamplingEnabled = enabled;
    }
}
