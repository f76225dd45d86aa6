package com.ixletec.ixletec.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Display names of projects by their folder id.
 */
public class NameIndex {

    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    /** Returns the project name of the folder, or null when it is not known. */
    public String lookup(String folder) {
        return names.get(folder);
    }

    public void put(String folder, String name) {
        names.put(folder, name);
    }
}
