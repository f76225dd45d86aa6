package com.ixletec.protostyle.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SavedPrototypeUtil {

    // match pattern: /path/to/file/source.prototypeId.name.ixletec
    private static Pattern FILE_NAME_PATTERN = Pattern.compile("([A-Za-z0-9]+)\\.([A-Za-z0-9]+)\\.(.+)\\.ixletec");
    /**
     * These group numbers must match the order of the capture groups in FILE_NAME_PATTERN.
     */
    private static int PATTERN_SOURCE_ID_GROUP = 1; // i.e. "dropbox"
    private static int PATTERN_PROTOTYPE_ID_GROUP = 2;
    private static int PATTERN_NAME_GROUP = 3;

    /**
     * Null for a null path or a name that doesn't match. "/a/dropbox.abc123.My%20App.ixletec" gives
     * "abc123".
     */
    public static String getPrototypeID(String path) {

        String pid = null;

        if (path != null) {
            path = getNamePart(path);

            Matcher matcher = FILE_NAME_PATTERN.matcher(path);
            // find() searches anywhere, so the leading '/' kept by getNamePart does no harm.
            if (matcher.find()) {
                pid = matcher.group(PATTERN_PROTOTYPE_ID_GROUP);
            }
        }

        return pid;
    }

    public static String getPrototypeName(String path) {

        String prototypeName = null;

        if (path != null) {
            path = getNamePart(path);

            Matcher matcher = FILE_NAME_PATTERN.matcher(path);
            if (matcher.find()) {
                // The name group is URI-decoded, so "My%20App" becomes "My App".
                prototypeName = Uri.decode(matcher.group(PATTERN_NAME_GROUP));
            }
        }

        return prototypeName;
    }

    public static String getPrototypeSource(String path) {

        String provider = null;

        if (path != null) {
            path = getNamePart(path);

            Matcher matcher = FILE_NAME_PATTERN.matcher(path);
            if (matcher.find()) {
                provider = matcher.group(PATTERN_SOURCE_ID_GROUP);
            }
        }

        return provider;
    }

    /**
     * Keeps the text from the last '/' on, slash included. The name group is greedy, so
     * "a.b.c.d.ixletec" gives source "a", id "b", name "c.d".
     */
    private static String getNamePart(String path) {

        final int lastPathIndex = path.lastIndexOf('/');
        if (lastPathIndex > -1) {
            path = path.substring(lastPathIndex);
        }
        return path;
    }
}
