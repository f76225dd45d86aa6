package com.ixletec.ixletec.player.widget;

import android.graphics.Typeface;

/**
 * The kinds of text that BlingFonts styles, each with its font file (none for body text) and the
 * system font used without it.
 */
public enum FontType {
    TITLE("Effra_W_Bd.ttf", Typeface.DEFAULT_BOLD),
    BODY(null, Typeface.DEFAULT),
    CATEGORY("Effra_W_Bd.ttf", Typeface.DEFAULT_BOLD);

    public final String fontName;

    public final Typeface fallback;

    FontType(String fontName, Typeface fallback) {
        this.fontName = fontName;
        this.fallback = fallback;
    }
}
