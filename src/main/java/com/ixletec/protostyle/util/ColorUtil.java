package com.ixletec.protostyle.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;

/** Reads and changes the background color of views, and converts colors. */
public class ColorUtil {

    private static final int HUE = 0;
    private static final int SATURATION = 1;
    private static final int BRIGHTNESS = 2;

    /**
     * Returns the view's background color as ARGB. For a layered background (color under an
     * image) the first layer is read. A background that is neither a color nor a paint gives 0.
     */
    public static int getColor(View view) {
        Drawable background = getColorLayer(view.getBackground());
        if (background instanceof ColorDrawable) {
            return ((ColorDrawable) background).getColor();
        } else if (background instanceof PaintDrawable) {
            return ((PaintDrawable) background).getPaint().getColor();
        }
        return 0;
    }

    /**
     * Sets the view's background color. An image over the color (a layered background) is kept.
     */
    public static void setColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) background;
            Drawable colorLayer = getColorLayer(background);
            if (colorLayer instanceof ColorDrawable) {
                ((ColorDrawable) colorLayer.mutate()).setColor(color);
                layers.invalidateSelf();
            } else {
                layers.setDrawable(0, new ColorDrawable(color));
            }
        } else if (background instanceof PaintDrawable) {
            ((PaintDrawable) background).getPaint().setColor(color);
            background.invalidateSelf();
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Sets the hue of the background color, in degrees (0 to 360).
     */
    public static void setHue(View view, float hue) {
        setHSVComponent(view, HUE, hue);
    }

    /**
     * Sets the saturation of the background color (0 to 1).
     */
    public static void setSaturation(View view, float saturation) {
        setHSVComponent(view, SATURATION, saturation);
    }

    /**
     * Sets the brightness (HSV value) of the background color (0 to 1).
     */
    public static void setBrightness(View view, float brightness) {
        setHSVComponent(view, BRIGHTNESS, brightness);
    }

    /**
     * Converts a CSS-style HSL color to ARGB, e.g. hue 120, saturation 1, lightness 0.5 gives
     * pure green.
     *
     * @param alpha      0 to 255
     * @param hue        in degrees; taken modulo 360
     * @param saturation 0 to 1
     * @param lightness  0 to 1
     */
    public static int hslToColor(int alpha, float hue, float saturation, float lightness) {
        float h = ((hue % 360f) + 360f) % 360f / 60f;
        float s = clamp(saturation);
        float l = clamp(lightness);
        float chroma = (1f - Math.abs(2f * l - 1f)) * s;
        float x = chroma * (1f - Math.abs(h % 2f - 1f));
        float r = 0f;
        float g = 0f;
        float b = 0f;
        if (h < 1f) {
            r = chroma; g = x;
        } else if (h < 2f) {
            r = x; g = chroma;
        } else if (h < 3f) {
            g = chroma; b = x;
        } else if (h < 4f) {
            g = x; b = chroma;
        } else if (h < 5f) {
            r = x; b = chroma;
        } else {
            r = chroma; b = x;
        }
        float m = l - chroma / 2f;
        return Color.argb(Math.max(0, Math.min(255, alpha)), Math.round((r + m) * 255f),
                Math.round((g + m) * 255f), Math.round((b + m) * 255f));
    }

    private static void setHSVComponent(View view, int component, float value) {
        int color = getColor(view);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[component] = value;
        setColor(view, Color.HSVToColor(Color.alpha(color), hsv));
    }

    private static Drawable getColorLayer(Drawable background) {
        if (background instanceof LayerDrawable && ((LayerDrawable) background).getNumberOfLayers() > 0) {
            return ((LayerDrawable) background).getDrawable(0);
        }
        return background;
    }

    private static float clamp(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
