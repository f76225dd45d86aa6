/*
 * An ImageView whose fill mode chooses between stretching (FIT_XY) and a computed image matrix
 * that scales and positions the image. The mode and alignment setters recompute the matrix from
 * the view's size and the drawable's intrinsic size. setImageBitmap computes it from the new
 * bitmap before handing the bitmap on.
 */
package com.ixletec.protostyle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixletec.protostyle.util.ViewUtil;

public class PXImageView extends ImageView implements ProtostyleImageView {

    private ImageFillMode fillMode;
    /**
     * Where leftover space goes on each axis: 0 pins the image to the left or top, 1 to the right
     * or bottom, and 0.5 centres it.
     */
    private float backgroundAlignX;
    private float backgroundAlignY;

    public PXImageView(Context context) {
        super(context);

        this.fillMode = ImageFillMode.FILL;
        this.backgroundAlignX = 0.5f;
        this.backgroundAlignY = 0.5f;

        setScaleType(ScaleType.FIT_XY);
    }

    public ImageFillMode getFillMode() {
        return fillMode;
    }

    public float getBackgroundAlignX() {
        return backgroundAlignX;
    }

    public float getBackgroundAlignY() {
        return backgroundAlignY;
    }

    public void setFillMode(ImageFillMode fillMode) {
        if (this.fillMode != fillMode) {
            // Null falls back to FILL; only FILL uses FIT_XY, and every other mode uses the
            // matrix.
            this.fillMode = (fillMode == null) ? ImageFillMode.FILL : fillMode;
            setScaleType((this.fillMode == ImageFillMode.FILL) ? ScaleType.FIT_XY : ScaleType.MATRIX);
            updateImageMatrix();
        }
    }

    public void setBackgroundAlignX(float backgroundAlignX) {
        if (this.backgroundAlignX != backgroundAlignX) {
            this.backgroundAlignX = backgroundAlignX;
            updateImageMatrix();
        }
    }

    public void setBackgroundAlignY(float backgroundAlignY) {
        if (this.backgroundAlignY != backgroundAlignY) {
            this.backgroundAlignY = backgroundAlignY;
            updateImageMatrix();
        }
    }

    @Override
    public PXImageView getBackgroundImageView() {
        return this;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        if (getScaleType() == ScaleType.MATRIX) {
            // Needs a non-null bitmap in matrix mode, since its size is read before super is
            // called.
            updateImageMatrix(ViewUtil.getWidth(this), ViewUtil.getHeight(this), bm.getWidth(), bm.getHeight());
        }

        super.setImageBitmap(bm);
    }

    /**
     * Example with a 200x100 view and a 100x100 image: ASPECT_FIT scales by min(2,1)=1 and shifts
     * by (100*0.5, 0) = (50,0). ASPECT_FILL scales by 2 and shifts by (0, -100*0.5) = (0,-50).
     * NONE keeps scale 1.
     */
    public void updateImageMatrix(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {

        float scale = 1.0f;

        switch (fillMode) {
        case ASPECT_FILL:
            scale = Math.max(viewWidth / imageWidth, viewHeight / imageHeight);
            break;
        case ASPECT_FIT:
            scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            break;

        case FILL: // aka "STRETCH"
        default:
            // do nothing
            break;
        }

        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((viewWidth - imageWidth * scale) * backgroundAlignX, (viewHeight - imageHeight
                * scale)
                * backgroundAlignY);

        setImageMatrix(m);
    }

    private void updateImageMatrix() {

        // defer to scaleType
        if (fillMode == ImageFillMode.FILL) {
            setImageMatrix(null);
        }
        else {
            Drawable drawable = getDrawable();
            // Without a drawable the matrix is left as it is until setImageBitmap supplies a size.
            if (drawable != null) {
                updateImageMatrix(ViewUtil.getWidth(this), ViewUtil.getHeight(this),
                        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
    }
}
