// Stand-in for the almeros multitouch gesture detectors (not served as a jar): the base of the
// detectors that the gesture elements feed with the MotionEvents of their view.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public abstract class GestureDetectorEngine {

    protected final Context mContext;

    public GestureDetectorEngine(Context context) {
        mContext = context;
    }

    /**
     * Takes the next event of the gesture; returns true while the detector wants the rest of it.
     */
    public abstract boolean onTouchEvent(MotionEvent event);
}
