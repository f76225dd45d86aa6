/*
 * Lists the sources a saved prototype can come from, each with a display name, and builds a
 * lowercase name lookup once when the enum class loads.
 */
package com.ixletec.protostyle.util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum SavedPrototypeSource {
    DROPBOX("Dropbox");

    private static Map<String, SavedPrototypeSource> sources = new HashMap<String, SavedPrototypeSource>(3);
    static {
        for (SavedPrototypeSource source : EnumSet.allOf(SavedPrototypeSource.class)) {
            sources.put(source.getName().toLowerCase(Locale.ENGLISH), source);
        }
    }

    private String name;

    private SavedPrototypeSource(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Matching ignores case, so "DROPBOX" gives DROPBOX; null or unknown names give null.
     */
    public static SavedPrototypeSource getByName(String name) {
        return (name == null) ? null : sources.get(name.toLowerCase(Locale.ENGLISH));
    }
}
