/*
 * Routes diagnostic messages to Android's Log and builds attribute maps for analytics events. The
 * e, w, v, i and d methods run String.format only when arguments are given, and all but e first
 * call isLogging, which returns false, so only e reaches Log. Each log*Event method creates a
 * fresh HashMap and fills the common attributes from the authenticated session through
 * loadUserEventAttributes or loadSystemEventAttributes. It then adds its event-specific fields
 * through the event class and hands the map to UserEventsLogger or SystemEventsLogger. Every one
 * except logScreenEvent first checks canLog, which returns false. Account identifiers are sent as
 * md5 hashes, with the last input and its hash cached in static fields shared by all callers.
 */
package com.ixletec.protostyle.util;

import android.util.Log;

import com.ixletec.protostyle.logging.system.PlayerSystemAssetEvent;
import com.ixletec.protostyle.logging.system.PlayerSystemAuthEvent;
import com.ixletec.protostyle.logging.system.PlayerSystemDatabaseEvent;
import com.ixletec.protostyle.logging.system.PlayerSystemLog;
import com.ixletec.protostyle.logging.system.PlayerSystemMiscEvent;
import com.ixletec.protostyle.logging.system.PlayerSystemNetworkEvent;
import com.ixletec.protostyle.logging.system.PlayerSystemPlatform;
import com.ixletec.protostyle.logging.system.SystemEventsLogger;
import com.ixletec.protostyle.logging.user.Platform;
import com.ixletec.protostyle.logging.user.PlayerUserEvent;
import com.ixletec.protostyle.logging.user.ProjectEvent;
import com.ixletec.protostyle.logging.user.ProjectEventName;
import com.ixletec.protostyle.logging.user.ScreenEvent;
import com.ixletec.protostyle.logging.user.ScreenEventName;
import com.ixletec.protostyle.logging.user.UserAuthEvent;
import com.ixletec.protostyle.logging.user.UserAuthEventName;
import com.ixletec.protostyle.logging.user.UserEventsLogger;
import com.ixletec.protostyle.session.IxletecSession;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Protostyle logging abstraction.
 */
public class ProtostyleLog {
    private static String TAG = ProtostyleLog.class.getSimpleName();
    /**
     * Last input passed to md5 and its hash; a one-entry cache, so alternating between two
     * different inputs recomputes the hash on every call.
     */
    private static Object cachedUser;
    private static String cachedMD5;
    private static String DEFAULT_APP_VERSION_NAME = "0.0.0";
    /**
     * Sent as the app version attribute until setAppVersionName supplies a non-null value.
     */
    private static String appVersionName = DEFAULT_APP_VERSION_NAME;

    /**
     * Log level.
     */
    public static class LogLevel {
        /**
         * Levels are ordered ints 0 to 4; setLevel accepts exactly this range and rejects anything
         * else.
         */
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;
        public static final int NONE = 4;

        private int level;

        public LogLevel(int level) {
            this.setLevel(level);
        }

        /**
         * Values outside VERBOSE..NONE, e.g. 5 or -1, throw IllegalArgumentException, so a
         * LogLevel never holds an unknown level; the constructor goes through here too.
         */
        public void setLevel(int level) {
            if (level < VERBOSE || level > NONE) {
                throw new IllegalArgumentException("Unknown log level " + level);
            }
            this.level = level;
        }

        public int getLevel() {
            return this.level;
        }

        @Override
        public boolean equals(Object other) {
            boolean eq = false;
            // Identity is checked first; otherwise any LogLevel with the same int is equal, so new
            // LogLevel(2) equals getByName("warn").
            if ((other != null) && (other == this)) {
                eq = true;
            } else if ((other != null) && (other instanceof LogLevel)) {
                eq = (this.level == ((LogLevel) other).level);
            }
            return eq;
        }

        @Override
        public int hashCode() {
            // Consistent with equals because only level is compared; e.g. WARNING (2) hashes to
            // 62.
            return level * 31;
        }

        /**
         * Matching ignores case; both "warn" and "warning" map to WARNING, and null, "debug" or
         * any other unmatched name falls through to VERBOSE instead of failing.
         */
        public static LogLevel getByName(String name) {
            if ("info".equalsIgnoreCase(name)) {
                return new LogLevel(INFO);
            } else if ("warning".equalsIgnoreCase(name) || "warn".equalsIgnoreCase(name)) {
                return new LogLevel(WARNING);
            } else if ("error".equalsIgnoreCase(name)) {
                return new LogLevel(ERROR);
            } else if ("none".equalsIgnoreCase(name)) {
                return new LogLevel(NONE);
            } else {
                // "verbose" or anything unknown
                return new LogLevel(VERBOSE);
            }
        }

        @Override
        public String toString() {
            String str;
            // setLevel limits level to 0..4, so the default branch is reached only for VERBOSE.
            switch (this.level) {
                case INFO:
                    str = "INFO";
                    break;
                case WARNING:
                    str = "WARNING";
                    break;
                case ERROR:
                    str = "ERROR";
                    break;
                case NONE:
                    str = "NONE";
                    break;
                default:
                    // default verbose
                    str = "VERBOSE";
                    break;
            }
            return str;
        }
    }

    private static final LogLevel DEFAULT_LOG_LEVEL = new LogLevel(LogLevel.VERBOSE);
    /**
     * setLogLevel mutates this object in place, and it is the same instance as DEFAULT_LOG_LEVEL,
     * so the default changes along with it.
     */
    private static LogLevel logLevel = DEFAULT_LOG_LEVEL;

    /**
     * Returns false, so w, v, i and d all return before calling Log; e does not consult it.
     */
    public static boolean isLogging() {
        return false;
    }

    public static void setLogLevel(int level) {
        logLevel.setLevel(level);
    }

    /**
     * Delegates with a null Throwable, which selects the plain Log.e overload below.
     */
    public static void e(String tag, String message, Object... args) {
        e(tag, null, message, args);
    }

    /**
     * Not gated by isLogging. Formatting happens only when args is non-empty, so a message with a
     * literal % and no args is logged unchanged instead of being parsed as a format string.
     */
    public static void e(String tag, Throwable error, String message, Object... args) {
        if (error != null) {
            Log.e(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message, error);
        } else {
            Log.e(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message);
        }
    }

    public static void w(String tag, String message, Object... args) {
        w(tag, null, message, args);
    }

    public static void w(String tag, Throwable error, String message, Object... args) {
        if (!isLogging()) {
            return;
        }
        if (error != null) {
            Log.w(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message, error);
        } else {
            Log.w(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message);
        }
    }

    public static void v(String tag, String message, Object... args) {
        v(tag, null, message, args);
    }

    public static void v(String tag, Throwable error, String message, Object... args) {
        if (!isLogging()) {
            return;
        }
        if (error != null) {
            Log.v(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message, error);
        } else {
            Log.v(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message);
        }
    }

    public static void i(String tag, String message, Object... args) {
        i(tag, null, message, args);
    }

    public static void i(String tag, Throwable error, String message, Object... args) {
        if (!isLogging()) {
            return;
        }
        if (error != null) {
            Log.i(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message, error);
        } else {
            Log.i(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message);
        }
    }

    public static void d(String tag, String message, Object... args) {
        if (!isLogging()) {
            return;
        }
        Log.d(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message);
    }

    /**
     * Unlike the other Throwable overloads, this passes error to Log.d even when it is null.
     */
    public static void d(String tag, Throwable error, String message, Object... args) {
        if (!isLogging()) {
            return;
        }
        Log.d(tag, !ArrayUtil.isEmpty(args) ? String.format(message, args) : message, error);
    }

    /**
     * A null argument keeps the previous value, which starts at 0.0.0.
     */
    public static void setAppVersionName(String appVersionNumber) {
        if (appVersionNumber != null) {
            appVersionName = appVersionNumber;
        }
    }

    /**
     * Not gated by canLog. It logs only when the authenticated session's class is exactly
     * IxletecSession; subclasses and other session types are skipped.
     */
    public static void logScreenEvent(ScreenEventName eventName, String screenId, String resolution) {
        // The session serves only as a filter here; the attributes come from
        // loadUserEventAttributes, which looks the session up again.
        Session session = SessionManager.getAuthenticatedSession();
        if (session != null && session.getClass() == IxletecSession.class) {
            Map<String, Object> params = new HashMap<>();
            loadUserEventAttributes(params);
            ScreenEvent.loadIntoAttributes(params, eventName, screenId, resolution);
            UserEventsLogger.logScreenEvent(params);
        }
    }

    public static void logProjectEvent(ProjectEventName eventName, String name, String id) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadUserEventAttributes(params);
        ProjectEvent.loadIntoAttributes(params, eventName, name, id);
        UserEventsLogger.logProjectEvent(params);
    }

    public static void logUserAuthEvent(UserAuthEventName eventName, String account, String details) {
        if (!canLog()) {
            return;
        }
        // The account is hashed before it enters the map. This replaces the md5 cache, so unless
        // account equals the session id, the session id hashed next in loadUserEventAttributes is
        // computed fresh.
        String accountID = md5(account);
        Map<String, Object> params = new HashMap<>();
        loadUserEventAttributes(params);
        UserAuthEvent.loadIntoAttributes(params, eventName, accountID, details);
        UserEventsLogger.logUserAuthEvent(params);
    }

    public static void logAssetEvent(String assetName, String type, String message) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadSystemEventAttributes(params);
        PlayerSystemAssetEvent.loadIntoAttributes(params, assetName, type, message);
        SystemEventsLogger.logPlayerSystemAssetEvent(params);
    }


    public static void logDatabaseEvent(String eventName, String message, String errorType) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadSystemEventAttributes(params);
        PlayerSystemDatabaseEvent.loadIntoAttributes(params, eventName, message, errorType);
        SystemEventsLogger.logPlayerSystemDatabaseEvent(params);
    }

    public static void logMiscEvent(String eventName, String message, String errorInfo) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadSystemEventAttributes(params);
        PlayerSystemMiscEvent.loadIntoAttributes(params, eventName, message, errorInfo);
        SystemEventsLogger.logPlayerSystemMiscEvent(params);
    }

    public static void logNetworkEvent(String errorName, String errorMessage, String requestType) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadSystemEventAttributes(params);
        PlayerSystemNetworkEvent.loadIntoAttributes(params, errorName, errorMessage, requestType);
        SystemEventsLogger.logPlayerSystemNetworkEvent(params);
    }


    public static void logSystemAuthEvent(String account, String errorMessage, String requestType) {
        if (!canLog()) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        loadSystemEventAttributes(params);
        PlayerSystemAuthEvent.loadIntoAttributes(params, account, errorMessage, requestType);
        SystemEventsLogger.logPlayerSystemAuthEvent(params);
    }

    /**
     * Returns false, so every event method that checks it exits before building its map.
     */
    private static boolean canLog() {
        return false;
    }

    /**
     * The session id serves as the account name; null when no one is authenticated.
     */
    private static String getAccountName() {
        Session session = SessionManager.getAuthenticatedSession();
        return session != null ? session.getId() : null;
    }

    /**
     * With no authenticated session nothing is added here, so the event map carries only its
     * event-specific fields.
     */
    private static void loadUserEventAttributes(Map<String, Object> params) {
        String account = getAccountName();
        if (account != null) {
            PlayerUserEvent.loadIntoAttributes(params, UserEventsLogger.SCHEMA_VERSION, getEpochTime(), appVersionName, md5(account), DeviceInfo.getUserAgent(), DeviceInfo.getDeviceID(), Platform.ANDROID, DeviceInfo.getOsVersion());
        }
    }

    /**
     * Mirrors loadUserEventAttributes but uses the system schema version and the system platform
     * enum.
     */
    private static void loadSystemEventAttributes(Map<String, Object> params) {
        String account = getAccountName();
        if (account != null) {
            PlayerSystemLog.loadIntoAttributes(params, SystemEventsLogger.SCHEMA_VERSION, getEpochTime(), appVersionName, md5(account), DeviceInfo.getUserAgent(), DeviceInfo.getDeviceID(), PlayerSystemPlatform.ANDROID, DeviceInfo.getOsVersion());
        }
    }

    /**
     * Whole seconds since the Unix epoch; e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
     * getTimeInMillis is epoch-based, so the UTC zone does not change the value.
     */
    private static int getEpochTime() {
        return (int) (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L);
    }

    /**
     * Returns the cached hash when s equals the last input per ObjectUtil.areEqual; otherwise it
     * hashes with MD5Util.md5Hex and stores both input and result. A null hash is replaced by the
     * literal "(null)" and cached, so the error is logged once and later calls with the same input
     * silently return "(null)".
     */
    private static String md5(String s) {
        String md5;
        if (ObjectUtil.areEqual(s, cachedUser)) {
            md5 = cachedMD5;
        } else {
            cachedUser = s;
            cachedMD5 = MD5Util.md5Hex(s);
            if (cachedMD5 == null) {
                cachedMD5 = "(null)";
                Log.e(TAG, "Error computing an MD5");
            }
            md5 = cachedMD5;
        }
        return md5;
    }
}
