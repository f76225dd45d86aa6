package com.ixletec.ixletec.player;

/**
 * Flags of a prototype load (StudioConnection.createLoadOptions).
 */
public final class LoadFlags {

    public static final int DEFAULT = 0;

    private LoadFlags() {
    }
}
