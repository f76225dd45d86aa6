/*
 * Checks the colour helpers under Robolectric: HSL to ARGB with alpha passed through and hue
 * wrapped into one turn, SVG colour names looked up without regard to case, and colour, hue and
 * brightness changes on a View whose background also holds an image.
 */
package com.ixletec.protostyle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ColorUtilTest {

    @Test
    public void convertsHslAndNamedColors() {
        assertEquals(Color.argb(255, 0, 255, 0), ColorUtil.hslToColor(255, 120f, 1f, 0.5f));
        // Hue 360 is the same as 0, red; alpha 127 passes through unchanged.
        assertEquals(Color.argb(127, 255, 0, 0), ColorUtil.hslToColor(127, 360f, 1f, 0.5f));
        // Saturation 0 gives grey whatever the hue: lightness 0.5 × 255 = 127.5 rounds to 128.
        assertEquals(Color.argb(255, 128, 128, 128), ColorUtil.hslToColor(255, 200f, 0f, 0.5f));
        // Hue -180 wraps to 180, cyan; chroma (1 - |2·0.5 - 1|) · 0.5 = 0.5 gives channels 0.25
        // and 0.75, i.e. 63.75 → 64 and 191.25 → 191.
        assertEquals(Color.argb(255, 64, 191, 191), ColorUtil.hslToColor(255, -180f, 0.5f, 0.5f));

        assertTrue(SVGColors.has("CornflowerBlue"));
        // Lookup ignores case.
        assertEquals(0xff6495ed, SVGColors.get("cornflowerblue"));
        assertEquals(Color.WHITE, SVGColors.get("white"));
        assertFalse(SVGColors.has("#ffffff"));
        // null gives false rather than throwing.
        assertFalse(SVGColors.has(null));
    }

    @Test
    public void colorChangesKeepTheBackgroundImage() {
        View view = new View(RuntimeEnvironment.getApplication());
        ColorUtil.setColor(view, Color.RED);
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        PXDrawableUtil.setBackground(view, image, true);

        ColorUtil.setColor(view, Color.BLUE);
        LayerDrawable layers = (LayerDrawable) view.getBackground();
        // The same Bitmap instance must remain in the background layer after the colour change.
        assertSame(image, ((BitmapDrawable) layers.findDrawableByLayerId(android.R.id.background)).getBitmap());
        assertEquals(Color.BLUE, ColorUtil.getColor(view));

        ColorUtil.setHue(view, 120f);
        // Hue 120 on blue keeps full saturation and half lightness, giving pure green.
        assertEquals(Color.GREEN, ColorUtil.getColor(view));
        ColorUtil.setBrightness(view, 0f);
        assertEquals(Color.BLACK, ColorUtil.getColor(view));

        PXDrawableUtil.setBackground(view, null, true);
        // With the image gone the background is no longer layered, but the colour set before
        // stays.
        assertFalse(view.getBackground() instanceof LayerDrawable);
        assertEquals(Color.BLACK, ColorUtil.getColor(view));
    }
}
