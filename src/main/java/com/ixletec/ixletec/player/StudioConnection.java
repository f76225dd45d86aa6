package com.ixletec.ixletec.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixletec.ixletec.player.setting.SettingsActivity;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.ProtostyleLoader;
import com.ixletec.protostyle.session.LocalSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Where the played prototype comes from: its URL and last ETag, the polling that re-renders it
 * when it changes, and the announcement of this device to the desktop app.
 */
public class StudioConnection {

    public static String TAG = StudioConnection.class.getSimpleName();

    /** Off: the player stays in portrait. On: it follows the prototype's orientation. */
    public static String ROTATION_PREF_KEY = SettingsActivity.autoRotateKey;

    private static String lastUriKey = "last_prototype_uri";
    private static String adapterPath = "/api/devices/adapter";

    private static StudioConnection instance;

    public final Set<PrototypeLoadListener> activeListeners = new HashSet<PrototypeLoadListener>();
    public final Set<PrototypeLoadListener> refreshListeners = new HashSet<PrototypeLoadListener>();
    public final AtomicBoolean running = new AtomicBoolean();

    public URL baseUrl;
    public String defaultBaseNode;
    /** The ETag of the markup last shown. */
    public String lastETag;
    /** The callback of the last load; polling hands results to it. */
    public PrototypeLoadCallback lastCallback;

    private final Set<PrototypeLoadListener> cancelled = Collections.newSetFromMap(
            new WeakHashMap<PrototypeLoadListener, Boolean>());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable refreshTask;

    public static StudioConnection getInstance() {
        synchronized (StudioConnection.class) {
            if (instance == null) {
                instance = new StudioConnection();
            }
        }
        return instance;
    }

    /**
     * The options of a load: the flags, and the settings for fitting the prototype to the screen
     * and for downsampling its bitmaps.
     */
    public static class LoadOptions {
        public int flags;
        public boolean scaleToFit;
        public boolean downsample;
    }

    public static LoadOptions createLoadOptions(Context context, int flags) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LoadOptions options = new LoadOptions();
        options.flags = flags;
        options.scaleToFit = prefs.getBoolean(SettingsActivity.scalingKey, false);
        options.downsample = prefs.getBoolean(SettingsActivity.downsampleBitmapsKey, false);
        Protostyle.getInstance().setDownsamplingEnabled(options.downsample);
        return options;
    }

    /**
     * The URI of the prototype last loaded from a URL, or null.
     */
    public static String getDefaultUri() {
        Context context = IxletecApplication.getContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString(lastUriKey, null);
    }

    static void setDefaultUri(Context context, URL url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(lastUriKey, url.toString()).apply();
    }

    public void start() {
        this.running.set(true);
    }

    /**
     * Polls the markup every poll interval while polling and auto refresh are on and the session
     * allows it; a changed markup is shown again through the last load's callback.
     */
    public void startRefreshing() {
        cancelRefreshTask();
        Context context = IxletecApplication.getContext();
        if (context == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Session session = SessionManager.getSession();
        if (!prefs.getBoolean(SettingsActivity.pollKey, true) || !prefs.getBoolean(SettingsActivity.autoRefreshKey, true)
                || session == null || !session.isPollingEnabled()) {
            return;
        }
        long seconds;
        try {
            seconds = Long.parseLong(prefs.getString(SettingsActivity.pollIntervalKey, "2"));
        } catch (Exception e) {
            seconds = 2;
        }
        final long intervalMs = Math.max(1, seconds) * 1000L;
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                if (baseUrl != null && lastCallback != null) {
                    new ProtostyleLoader(baseUrl).read(lastCallback, lastETag);
                }
                if (refreshTask == this) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
        this.handler.postDelayed(this.refreshTask, intervalMs);
    }

    /**
     * Stops polling; the screens that asked for it ask again when they resume.
     */
    public void stopRefreshing() {
        cancelRefreshTask();
        synchronized (this.refreshListeners) {
            this.refreshListeners.clear();
        }
    }

    private void cancelRefreshTask() {
        if (this.refreshTask != null) {
            this.handler.removeCallbacks(this.refreshTask);
            this.refreshTask = null;
        }
    }

    /**
     * No more results go to the listener until it is active again.
     */
    public void cancelLoad(PrototypeLoadListener listener) {
        synchronized (this.cancelled) {
            this.cancelled.add(listener);
        }
    }

    public boolean isCancelled(PrototypeLoadListener listener) {
        synchronized (this.activeListeners) {
            if (this.activeListeners.contains(listener)) {
                return false;
            }
        }
        synchronized (this.cancelled) {
            return this.cancelled.contains(listener);
        }
    }

    /**
     * Tells the desktop app at desktopBase that this device shows its prototype (PUT with the
     * adapter id) or no longer does (DELETE). Runs off the calling thread.
     */
    public void postAdapterId(final String adapterId, URL desktopBase, final boolean register)
            throws MalformedURLException {
        final URL url = new URL(desktopBase, register ? adapterPath + "/" + adapterId : adapterPath);
        IxletecApplication.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Session session = SessionManager.getAuthenticatedSession();
                if (session instanceof LocalSession) {
                    try {
                        ((LocalSession) session).getResponse(url, register ? "PUT" : "DELETE");
                    } catch (Exception e) {
                        ProtostyleLog.e(TAG, e, "Error announcing the device to the desktop app");
                    }
                }
            }
        });
    }
}
