package com.lorsadex.services;

import android.content.Context;

import com.lorsadex.Dispatcher;
import com.lorsadex.Message;
import com.lorsadex.PendingPostData;
import com.lorsadex.PostData;
import com.lorsadex.Preferences;
import com.lorsadex.ReynaLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores diagnostic messages and forwards them to the logging server. Messages that cannot be sent
 * yet (no connection, Wi-Fi only, blackout, server busy) stay queued and go with the next send;
 * messages the server accepts or refuses for good are dropped. Callers run it off the UI thread.
 */
public class DiagnosticsService {
    private static final String TAG = "DiagnosticsService";
    
    private static final List<Message> queue = new ArrayList<Message>();
    /**
     * A Wi-Fi-only choice made before a context was known, saved with the first one.
     */
    private static Boolean pendingWiFiOnly;
    
    public static synchronized void setWiFiOnly(Context context, boolean wifiOnly) {
        if (context != null) {
            new Preferences(context).saveWiFiOnly(wifiOnly);
            pendingWiFiOnly = null;
        } else {
            pendingWiFiOnly = wifiOnly;
        }
    }
    
    public static void setLogLevel(int androidLogLevel) {
        ReynaLogger.setLevel(androidLogLevel);
    }
    
    /**
     * Queues the message, then sends every queued message in one post. Without a context the
     * message waits for a later call.
     */
    public static synchronized void sendDiagnostics(Context context, Message message) {
        if (message != null) {
            queue.add(message);
        }
        if (context == null || queue.isEmpty()) {
            return;
        }
        if (pendingWiFiOnly != null) {
            setWiFiOnly(context, pendingWiFiOnly);
        }
        PendingPostData pending = new PendingPostData();
        for (int i = 0; i < queue.size(); i++) {
            for (PostData postData : queue.get(i).getPostData()) {
                pending.addPostData(i, postData.getValue());
            }
        }
        int status = new Dispatcher().sendMessage(context, pending).getStatus();
        ReynaLogger.v(TAG, "sendDiagnostics: " + queue.size() + " message(s), status " + status);
        if (status == Dispatcher.Result.STATUS_OK || status == Dispatcher.Result.STATUS_PERMANENT_ERROR) {
            queue.clear();
        }
    }
}
