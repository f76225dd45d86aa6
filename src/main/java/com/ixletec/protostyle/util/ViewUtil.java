/*
 * Static helpers for views: sizes that fall back to layout params before layout, a style id kept
 * in a view tag, moving a view to the back, and finding an activity's content frame.
 */
package com.ixletec.protostyle.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ViewUtil {

    public final static int TAG_ID = 0x80000000;

    /**
     * When getWidth() is 0, as before layout, the layout param width is used instead, which may be
     * a negative constant such as MATCH_PARENT rather than pixels; a null view gives 0.
     */
    public static int getWidth(View view) {

        int w = 0;
        if (view == null) {
            w = 0;
        }
        else {
            w = view.getWidth();
            if (w == 0) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    w = layoutParams.width;
                }
            }
        }

        return w;
    }

    public static int getHeight(View view) {

        int h = 0;
        if (view == null) {
            h = 0;
        }
        else {
            h = view.getHeight();
            if (h == 0) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    h = layoutParams.height;
                }
            }
        }

        return h;
    }

    public static void setStyleId(View view, String styleId) {

        if (view != null) {
            view.setTag(TAG_ID, styleId);
        }
    }

    /**
     * Returns what setStyleId stored, or null for a null view or one never tagged.
     */
    public static String getStyleId(View view) {

        String id = null;
        if (view != null) {
            id = (String) view.getTag(ViewUtil.TAG_ID);
        }
        return id;
    }

    /**
     * Brings each child before the view to the front in turn, then each child after it, leaving
     * the view at index 0 and the others in order: [A,B,V,C] becomes [B,V,C,A], then [V,C,A,B],
     * then [V,A,B,C].
     */
    public static void sendToBack(View view) {

        if ((view != null) && (view.getParent() instanceof ViewGroup)) {
            ViewGroup parent = (ViewGroup) view.getParent();
            int thisIndex = parent.indexOfChild(view);
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (i < thisIndex) {
                    parent.bringChildToFront(parent.getChildAt(0));
                }
                else if (i > thisIndex) {
                    parent.bringChildToFront(parent.getChildAt(1));
                }
            }
        }
    }

    /**
     * The frame that holds an activity's content view, or null when the context is no activity.
     */
    public static FrameLayout getContentFrame(Context context) {
        return context instanceof Activity ? (FrameLayout) ((Activity) context).findViewById(android.R.id.content) : null;
    }
}
