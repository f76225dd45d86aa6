package com.ixletec.protostyle.view;

import android.graphics.Rect;

/**
 * Views that accept clip bounds; LayerGroup emulates them below API 18.
 */
public interface ProtostyleViewParent {
    /**
     * Sets the clip bounds.
     * 
     * @param clipBounds
     *            the new region, or null to disable clipping
     */
    public void setClipBounds(Rect clipBounds);
}
