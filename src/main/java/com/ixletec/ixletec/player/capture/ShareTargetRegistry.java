package com.ixletec.ixletec.player.capture;

import java.util.HashMap;
import java.util.Map;

/**
 * The apps, by package name, that the sharing screen offers for a video.
 */
public class ShareTargetRegistry {

    private static final Map<String, ShareTargetHandler> handlers = new HashMap<String, ShareTargetHandler>();

    static {
        // Mail, cloud storage, video and messaging apps that take a video file.
        for (String packageName : new String[] { "com.google.android.gm", "com.google.android.apps.docs",
                "com.dropbox.android", "com.google.android.youtube", "com.Slack", "com.whatsapp",
                "com.google.android.apps.photos" }) {
            register(packageName, new PackageShareTarget(packageName));
        }
    }

    public static synchronized ShareTargetHandler find(String packageName) {
        return handlers.get(packageName);
    }

    public static synchronized void register(String packageName, ShareTargetHandler handler) {
        handlers.put(packageName, handler);
    }
}
