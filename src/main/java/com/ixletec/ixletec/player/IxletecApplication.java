/*
 * Keeps process-wide state: the running instance for getInstance and getContext, one executor for
 * the whole process, a timer with its running flag, and a weakly held current activity. onCreate
 * sets a rejection handler on AsyncTask's pool before super.onCreate. It then stores the instance
 * and hands this context, lifecycle callbacks and an assets cache to the Protostyle library.
 */
package com.ixletec.ixletec.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.animation.AnimationManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class IxletecApplication extends Application {

    // Fields
    public Timer timer;
    public boolean timerRunning;

    public static long TIMEOUT_MS = 2000L;

    /**
     * A single worker thread, so tasks given to getExecutor's executor run one at a time in
     * submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    private static IxletecApplication instance;
    /**
     * Held weakly so a destroyed screen can still be garbage collected while stored here.
     */
    private static WeakReference<Activity> currentActivity;

    @Override
    public void onCreate() {
        ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setRejectedExecutionHandler(new RejectedTaskHandler(this));
        super.onCreate();
        // getInstance and getContext return null until this assignment runs.
        instance = this;
        Protostyle.setAppContext(this);
        registerActivityLifecycleCallbacks(AnimationManager.getInstance().getPrototypeLifecycleCallbacks());
        Protostyle.getInstance().setAssetsCacheService(new AssetsCache(this));
    }

    public static IxletecApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * The screen that plays a prototype, while it does; null once it is gone.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity != null ? new WeakReference<Activity>(activity) : null;
    }

    public final void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        // The flag is cleared even when no timer was ever created.
        this.timerRunning = false;
    }

    public static boolean markTimerRunning(IxletecApplication application) {
        application.timerRunning = true;
        // Always returns true after setting the flag.
        return true;
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * Project display names by folder id, filled as the projects tab lists them.
     */
    public final NameIndex nameIndex = new NameIndex();

    /**
     * Where saved and imported prototype files are kept.
     */
    public File getStorageDir() {
        // Only builds the path; the folder is not created here.
        return new File(getFilesDir(), "prototypes");
    }

}
