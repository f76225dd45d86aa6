package com.ixletec.ixletec.player.widget.preferences;

import android.content.Context;
import android.os.StatFs;
import android.text.format.Formatter;

import com.ixletec.protostyle.Protostyle;

/**
 * Free storage on the volume of the app's cache, and sizes as text.
 */
public class StorageUtil {

    /**
     * The bytes free for the app on the cache volume; 0 before the app has a context.
     */
    public static long getAvailableBytes() {
        Context context = Protostyle.getAppContext();
        if (context == null) {
            return 0;
        }
        return new StatFs(context.getCacheDir().getPath()).getAvailableBytes();
    }

    public static String formatSize(long bytes) {
        return Formatter.formatShortFileSize(Protostyle.getAppContext(), bytes);
    }
}
