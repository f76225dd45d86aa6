/*
 * Filters calls by one static threshold before passing them to android.util.Log. The threshold
 * defaults to INFO, so v and d calls are dropped until setLevel lowers it. Android's levels rise
 * from VERBOSE to ERROR, and a message is written when its level is at or above the threshold.
 */
package com.lorsadex;

import android.util.Log;

/**
 * The sender's own log, written to the Android log from the level set with
 * {@link com.lorsadex.services.DiagnosticsService#setLogLevel(int)} up.
 */
public class ReynaLogger {
    private static int level = Log.INFO;
    
    public static void setLevel(int androidLogLevel) {
        level = androidLogLevel;
    }
    
    public static void v(String tag, String message) {
        if (level <= Log.VERBOSE) {
            Log.v(tag, message);
        }
    }
    
    public static void i(String tag, String message) {
        if (level <= Log.INFO) {
            Log.i(tag, message);
        }
    }
    
    public static void d(String tag, String message, Throwable error) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message, error);
        }
    }
    
    public static void e(String tag, String message, Throwable error) {
        if (level <= Log.ERROR) {
            Log.e(tag, message, error);
        }
    }
}
