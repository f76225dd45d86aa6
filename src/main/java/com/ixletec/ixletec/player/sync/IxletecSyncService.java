/*
 * Exposes one lazily created SyncManager to the rest of the app through static methods, and to the
 * system through the service binder. Every static entry point takes one shared lock and calls
 * ensureInitialized. When no application context exists yet, no manager can be built, and the call
 * falls back to null, an empty map or zero. Sync requests made on the main thread are handed to an
 * AsyncTask, so taking the lock and building the manager happen off that thread. shutdown closes
 * the manager's store and disk cache and clears the instance, and the next call builds a new
 * manager.
 */
package com.ixletec.ixletec.player.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.AppContextHolder;
import core.CacheKey;
import core.CacheUtils;
import core.DiskCache;
import core.Logger;
import core.SyncEntry;
import core.SyncManager;
import core.SyncPolicy;
import core.SyncRequest;
import core.ThreadUtils;

public class IxletecSyncService extends Service {
    // Encoded string data read by decodeString
    private static final byte[] encodedStrings = {102, -109, 6, 81, -44, 1, 4, -2, 83, -70, -10, 18, 0, 1, -6, -4, 8, 72, -83, 13,
            4, 70, -82, -5, 12, 12, 68, -82, 11, -16, 22, -29, -12, 1, 0, -4, 85, -76, 13, -16, 8, 76, -79, -1, 4, 6, 6,
            3, -16, 85, -64, -17, 84, -85, 14, -9, 11, -10, 16, 2, 55, 15, -40, -42, 16, -7, 78, -86, 23, -17, 84, -77,
            -6, 10, 1, 63, -29, -12, 1, 0, -4, 85, -82, 19, -20, 18, 70, -79, -1, 4, -4, 6, -4, -4, 10, 12, 70, -82, 0,
            20, -18, 16, 56, 15, -40, -42, 16, -7, 78, -86, 23, -17, 84, -77, -6, 10, 1, 63};

    /**
     * Shared manager; every read and write of it in this class happens while holding lock.
     */
    static SyncManager instance = null;

    private static final String TAG = IxletecSyncService.class.getSimpleName();

    /**
     * Guards instance. ensureInitialized takes it again from callers that already hold it, which
     * Java's reentrant monitors allow.
     */
    private static final Object lock = new Object();

    public IxletecSyncService() {
        super();
    }

    @Override
    public void onCreate() {
        // Builds the manager before binding so onBind can return its binder; if no context is
        // available, onBind returns null.
        ensureInitialized();
    }

    @Override
    public IBinder onBind(Intent intent) {
        synchronized (lock) {
            return (instance != null) ? instance.getSyncAdapterBinder() : null;
        }
    }

    /**
     * Returns a Map of the current sync entries, keyed by request type.
     */
    public static Map<SyncRequest.Type, List<SyncEntry>> getSyncEntries() {
        synchronized (lock) {
            ensureInitialized();
            // Without a manager the caller gets a new empty map, so it need not check for null.
            return instance != null ? instance.getEntries() : new HashMap<SyncRequest.Type, List<SyncEntry>>();
        }
    }

    public static HashMap getSyncData() {
        synchronized (lock) {
            ensureInitialized();
            if (instance != null) {
                SyncManager manager = instance;
                // The returned entries are discarded and the call is made only for its effect. The
                // method then returns the manager's syncData reference itself, so callers hold the
                // live map rather than a snapshot.
                manager.getEntries();
                return manager.syncData;
            }
        }
        // Reached only when no manager could be created.
        return new HashMap();
    }

    /**
     * Requests a sync with the default SyncPolicy. When called on the main
     * thread the request is made from a background task.
     * 
     * @param request
     */
    public static void requestSync(final SyncRequest request) {
        if (request == null) {
            // A null request is logged and dropped, so nothing is queued.
            Logger.log(TAG, decodeString(encodedStrings[12], -encodedStrings[23], encodedStrings[2]).intern(), new Object[0]);
            return;
        }

        // On the main thread the work is posted to a background task, so this method returns
        // before the request reaches the manager.
        if (ThreadUtils.isMainThread()) {
            new AsyncTask<Void, Void, Void>() {
                private boolean done = false;

                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (lock) {
                        ensureInitialized();
                        if (instance != null) {
                            // Passes SyncPolicy.DEFAULT explicitly, unlike requestSyncDirect,
                            // which uses the one-argument overload.
                            instance.requestSync(request, SyncPolicy.DEFAULT);
                        }
                    }
                    return null;
                }
            }.execute();
        } else {
            // Off the main thread the request is made synchronously on the caller's thread, under
            // the lock.
            synchronized (lock) {
                ensureInitialized();
                if (instance != null) {
                    instance.requestSync(request, SyncPolicy.DEFAULT);
                }
            }
        }
    }

    /**
     * Requests a sync without an explicit SyncPolicy. When called on the main
     * thread the request is made from a background task.
     * 
     * @param request
     */
    public static void requestSyncDirect(final SyncRequest request) {
        if (request == null) {
            byte seed = encodedStrings[12];
            Logger.log(TAG, decodeString(seed, seed, -encodedStrings[23]).intern(), new Object[0]);
            return;
        }

        if (ThreadUtils.isMainThread()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (lock) {
                        ensureInitialized();
                        if (instance != null) {
                            // The one-argument overload leaves the choice of policy to
                            // SyncManager.
                            instance.requestSync(request);
                        }
                    }
                    return null;
                }
            }.execute();
        } else {
            synchronized (lock) {
                ensureInitialized();
                if (instance != null) {
                    instance.requestSync(request);
                }
            }
        }
    }

    public static String getCachedPath(URL url) {
        if (url == null) {
            return null;
        }

        synchronized (lock) {
            ensureInitialized();
            // The cache is looked up by the URL's full string form.
            return instance != null ? instance.getCachedPath(url.toString()) : null;
        }
    }

    public static File getCachedFile(String key) {
        if (key == null) {
            return null;
        }

        synchronized (lock) {
            ensureInitialized();
            // Passes the raw string key, while getFile wraps the key in a CacheKey first and may
            // throw IOException.
            return instance != null ? instance.getFile(key) : null;
        }
    }

    public static File getFile(String key) throws IOException {
        if (key == null) {
            return null;
        }

        synchronized (lock) {
            ensureInitialized();
            return instance != null ? instance.getFile(new CacheKey(key)) : null;
        }
    }

    /**
     * Flushes the sync manager.
     */
    public static void flushCache() {
        synchronized (lock) {
            ensureInitialized();
            if (instance != null) {
                instance.flush();
            }
        }
    }

    /**
     * Closes the cache resources.
     */
    public static void shutdown() {
        // Holds the creation lock, which every use of the manager holds too, so no other thread is
        // between its null check and its use. An exception from store.close() is not caught and
        // leaves instance set. Disk cache errors are only logged, and instance is still cleared,
        // so the next call builds a fresh manager.
        synchronized (lock) {
            if (instance != null) {
                SyncManager manager = instance;
                manager.store.close();
                try {
                    // Takes the manager's cacheLock while already holding lock, so the lock order
                    // here is lock, then cacheLock.
                    synchronized (manager.cacheLock) {
                        if (manager.diskCache != null) {
                            manager.diskCache.close();
                        }
                    }
                } catch (Exception e) {
                    Logger.log(SyncManager.TAG, e, SyncManager.decodeString(-SyncManager.encodedStrings[179],
                            SyncManager.encodingKey | 0x261, SyncManager.encodedStrings[1467]), new Object[0]);
                }
                instance = null;
            }
        }
    }

    /**
     * Returns the Size of the cache directory for the given context.
     * 
     * @return The size of the cache directory
     */
    public static long getCacheSize(Context ctx) {
        synchronized (lock) {
            // With a live manager, its own disk cache is measured, and a manager without one
            // reports 0, without opening the directory again.
            if (instance != null) {
                if (instance.diskCache != null) {
                    return instance.diskCache.size();
                }
                return 0L;
            }
        }

        long size = 0;
        DiskCache tmpCache = null;
        try {
            File cDir = CacheUtils.getCacheDirectory(ctx);
            if (cDir != null && cDir.exists()) {
                // Without a manager, a temporary cache is opened just to read its size. The limit
                // 1024L * 1024 * 2000 is 2,097,152,000 bytes, computed in long arithmetic.
                tmpCache = DiskCache.open(cDir, 1024L * 1024 * 2000);
                size = tmpCache.size();
            }
        } catch (IOException e) {
            // On an open or read failure the error is logged and size stays 0.
            Logger.log(TAG, e, decodeString(encodedStrings[5], encodedStrings[16], encodedStrings[12]).intern(), new Object[0]);
        } finally {
            if (tmpCache != null) {
                try {
                    // Close errors are ignored because size has already been read.
                    tmpCache.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return size;
    }

    /**
     * While no context is available this leaves instance null, so every later call tries again.
     */
    static void ensureInitialized() {
        synchronized (lock) {
            if (instance == null) {
                Context ctx = AppContextHolder.getContext();
                if (ctx != null) {
                    instance = new SyncManager(ctx);
                }
            }
        }
    }

    /**
     * Builds a string of lengthSeed * 3 + 28 bytes; for example, lengthSeed 0 gives 28. The first
     * byte is charSeed * 2 + 67, and each later byte is the previous one minus data[index] plus 1.
     * Reading starts at index 76 - indexSeed * 9 and moves forward one entry per byte.
     */
    private static String decodeString(int charSeed, int indexSeed, int lengthSeed) {
        int length = lengthSeed * 3 + 28;
        int value = charSeed * 2 + 67;
        int index = 76 - indexSeed * 9;
        byte[] data = encodedStrings;
        // Starts at -1 because it is incremented before each write, so the first byte lands at
        // position 0.
        int pos = -1;
        byte[] out = new byte[length];
        int last = length - 1;
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                // This constructor uses 0 as the high byte, so each char equals its byte's
                // unsigned value from 0 to 255.
                return new String(out, 0);
            }
            value = value - data[index] + 1;
            index++;
        }
    }
}
