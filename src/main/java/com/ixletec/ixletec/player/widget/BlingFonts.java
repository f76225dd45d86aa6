package com.ixletec.ixletec.player.widget;

import android.graphics.Typeface;

import com.ixletec.protostyle.Protostyle;

/**
 * The app's fonts by kind of text, read from the assets through the application context.
 */
public class BlingFonts {

    public static Typeface getTypeface(FontType type) {
        Typeface typeface = FontHelper.getTypeface(Protostyle.getAppContext(), type.fontName);
        return typeface != null ? typeface : type.fallback;
    }
}
