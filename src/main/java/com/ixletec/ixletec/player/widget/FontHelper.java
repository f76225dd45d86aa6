package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads font files from the assets once and applies them to text views.
 */
public class FontHelper {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Index 0 of the styleable names the font file. Without it the view keeps its font.
     */
    public static void applyTypeface(TextView view, Context context, AttributeSet attrs, int[] styleable) {
        TypedArray array = context.obtainStyledAttributes(attrs, styleable);
        String fontName = array.getString(0);
        array.recycle();

        Typeface typeface = getTypeface(context, fontName);
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    /**
     * Returns null for a null name or context.
     */
    public static synchronized Typeface getTypeface(Context context, String fontName) {
        if (fontName == null || context == null) {
            return null;
        }
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }
}
