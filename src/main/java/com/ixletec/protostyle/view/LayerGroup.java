/*
 * A FrameLayout that holds a PXImageView as its first child to show a background image, tells
 * registered listeners after each layout pass, and refuses touches while fully transparent. From
 * API 18 (JELLY_BEAN_MR2) clip bounds use the platform. Below that the rect is kept in mClipBounds
 * and applied to the canvas at the start of draw().
 */
package com.ixletec.protostyle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixletec.protostyle.util.CollectionUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class LayerGroup extends FrameLayout implements ProtostyleViewParent, ProtostyleImageView {

    public interface OnLayerFrameLayoutListener {

        public void onLayerFrameLayout(LayerGroup container);
    }

    private Rect mClipBounds; // used when Build.VERSION.SDK_INT < 18
    private PXImageView bgImageView;
    private List<OnLayerFrameLayoutListener> layoutListeners;

    public LayerGroup(Context context) {
        super(context);
        // Added first, so the background view sits below every child added later.
        this.bgImageView = new PXImageView(context);
        addView(this.bgImageView);
    }

    /**
     * Synchronized with removal; a listener already present is not added again, and the list is
     * created on first use.
     */
    public synchronized void addOnLayoutListener(OnLayerFrameLayoutListener listener) {
        if (this.layoutListeners == null) {
            this.layoutListeners = new LinkedList<>();
        }
        if (!this.layoutListeners.contains(listener)) {
            this.layoutListeners.add(listener);
        }
    }

    public synchronized void removeOnLayoutListener(OnLayerFrameLayoutListener listener) {
        if (this.layoutListeners != null) {
            this.layoutListeners.remove(listener);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mClipBounds != null) {
            canvas.clipRect(mClipBounds);
        }
        try {
            // Any exception while drawing is logged instead of reaching the caller.
            super.draw(canvas);
        } catch (Exception e) {
            ProtostyleLog.e(LayerGroup.class.getSimpleName(), e, "Error drawing view container");
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (!CollectionUtil.isEmpty(this.layoutListeners)) {
            // Listeners are called on a copy, so one may remove itself during the callback.
            OnLayerFrameLayoutListener[] listeners = this.layoutListeners.toArray(new OnLayerFrameLayoutListener[this.layoutListeners.size()]);
            for (OnLayerFrameLayoutListener listener : listeners) {
                listener.onLayerFrameLayout(this);
            }
        }
    }

    /**
     * Adds the child without requesting a new layout and places it at 0,0, using its layout param
     * sizes as right and bottom. The child therefore needs layout params holding pixel sizes.
     */
    public void addViewInLayout(View child) {

        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (addViewInLayout(child, -1, params)) {
            child.layout(0, 0, params.width, params.height);
        }
    }

    @Override
    public void setClipBounds(Rect clipBounds) {
        // Below API 18, an equal rect does nothing and a first rect invalidates the whole view. A
        // changed rect invalidates the union of old and new, and null invalidates and drops the
        // rect. A copy is kept, so later changes to the caller's Rect have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.setClipBounds(clipBounds);
        } else if (clipBounds != null) {
            if (clipBounds.equals(mClipBounds)) {
                return;
            }
            if (mClipBounds == null) {
                invalidate();
                mClipBounds = new Rect(clipBounds);
            } else {
                invalidate(Math.min(mClipBounds.left, clipBounds.left),
                        Math.min(mClipBounds.top, clipBounds.top),
                        Math.max(mClipBounds.right, clipBounds.right),
                        Math.max(mClipBounds.bottom, clipBounds.bottom));
                mClipBounds.set(clipBounds);
            }
        } else if (mClipBounds != null) {
            invalidate();
            mClipBounds = null;
        }
    }

    @Override
    public Rect getClipBounds() {
        // Below API 18 a copy is returned, so callers can't change the stored rect.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                super.getClipBounds() :
                (mClipBounds != null) ?
                        new Rect(mClipBounds) :
                        null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // don't deliver touch events while the view is fully transparent
        return getAlpha() > 0 && super.dispatchTouchEvent(event);
    }

    @Override
    public PXImageView getBackgroundImageView() {
        return bgImageView;
    }
}
