/*
 * Draws a filled red pie whose angle follows the time left, as a Drawable that the badge uses for
 * its background.
 */
package com.ixletec.ixletec.player.capture;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The recording badge's background: a red pie of the time left.
 */
public class CountdownDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress = 1f;

    public CountdownDrawable() {
        this.paint.setColor(Color.RED);
    }

    /** The share of the time left, from 1 down to 0. */
    public void setProgress(float progress) {
        // Clamped to the range 0 to 1, so 1.4 becomes 1 and -0.2 becomes 0, and then redrawn.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise; useCenter makes it a pie, so
        // progress 0.25 gives a quarter ending at 3 o'clock.
        canvas.drawArc(new RectF(getBounds()), -90f, 360f * this.progress, true, this.paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
