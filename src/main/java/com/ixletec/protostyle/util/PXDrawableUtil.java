package com.ixletec.protostyle.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.ImageView;

/** Sets images and drawables as the content or background of views. Call on the UI thread. */
public class PXDrawableUtil {

    /**
     * Shows the bitmap in the view: as the image of an image view, else as the background. With
     * keepColor, a background color stays under the image: the background becomes a layer
     * drawable of the color and the image, whose image layer has the id android.R.id.background.
     * A null bitmap removes the image. The previous bitmap is not recycled.
     */
    public static void setBackground(View view, Bitmap bitmap, boolean keepColor) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
            return;
        }
        Drawable background = view.getBackground();
        Drawable color = background;
        if (background instanceof LayerDrawable) {
            color = ((LayerDrawable) background).getDrawable(0);
        }
        boolean hasColor = keepColor && (color instanceof ColorDrawable || color instanceof PaintDrawable);
        if (color instanceof ColorDrawable) {
            // A fresh color layer, so that the old background letting go of it leaves it intact.
            color = new ColorDrawable(((ColorDrawable) color).getColor());
        }
        if (bitmap == null) {
            setBackgroundDrawable(view, hasColor ? color : null);
        } else {
            Drawable image = new BitmapDrawable(view.getResources(), bitmap);
            if (hasColor) {
                LayerDrawable layers = new LayerDrawable(new Drawable[] { color, image });
                layers.setId(1, android.R.id.background);
                setBackgroundDrawable(view, layers);
            } else {
                setBackgroundDrawable(view, image);
            }
        }
    }

    /**
     * Sets the view's background drawable; null clears it.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
