package com.ixletec.protostyle.view;

import android.content.Context;
import android.view.View;

/**
 * A layer group that wraps a single child view.
 * 
 */
public class VideoLayerGroup extends LayerGroup {

    /**
     * Instantiates a new video layer group.
     * 
     * @param context
     *            The context
     * @param child
     *            The child for the layer group
     */
    public VideoLayerGroup(Context context, View child) {
        super(context);

        // The group holds this view as its child from construction on.
        addView(child);
    }
}
