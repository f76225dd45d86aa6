/*
 * Paints one line of red text at the top-left of its bounds, giving a view's current x, y, width,
 * height and alpha; it reads them on every draw. wrap stacks it above the view's existing
 * background in a LayerDrawable, so both are drawn with the values on top.
 */
package com.ixletec.ixletec.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import java.util.Locale;

/**
 * Draws a view's values (position, size and alpha) over it, for the "show values" setting.
 */
public class ValuesDrawable extends Drawable {

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValuesDrawable(View view) {
        this.view = view;
        this.paint.setColor(Color.RED);
        this.paint.setTextSize(20f);
    }

    /**
     * Keeps the given background as layer 0 and puts the values above it.
     */
    public static Drawable wrap(View view, Drawable background) {
        return new LayerDrawable(new Drawable[] { background, new ValuesDrawable(view) });
    }

    @Override
    public void draw(Canvas canvas) {
        // x and y are rounded to whole pixels and alpha to two places. Locale.US keeps a dot as
        // the decimal point, for example "x 12 y 40 w 300 h 80 a 0.50".
        String text = String.format(Locale.US, "x %.0f y %.0f w %d h %d a %.2f", this.view.getX(), this.view.getY(),
                this.view.getWidth(), this.view.getHeight(), this.view.getAlpha());
        // The baseline sits at the text size, 20, so the line fits just inside the top edge, 2 px
        // from the left.
        canvas.drawText(text, 2f, this.paint.getTextSize(), this.paint);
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
        // Translucent, because only the text pixels are painted.
        return PixelFormat.TRANSLUCENT;
    }
}
