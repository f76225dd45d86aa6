package com.ixletec.ixletec.player.widget.preferences;

/**
 * Storage size units, in bytes.
 */
public enum SizeUnit {
    MB(1024L * 1024L);

    public final long bytes;

    SizeUnit(long bytes) {
        this.bytes = bytes;
    }
}
