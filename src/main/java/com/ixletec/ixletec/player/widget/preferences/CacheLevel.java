package com.ixletec.ixletec.player.widget.preferences;

/**
 * How close a cache limit comes to the free storage, with the colour that shows it: none (grey),
 * less than 50 MB left (orange), none left (red).
 */
public enum CacheLevel {
    NONE(0xFF757575),
    ORANGE(0xFFFF9800),
    RED(0xFFF44336);

    public final int color;

    CacheLevel(int color) {
        this.color = color;
    }
}
