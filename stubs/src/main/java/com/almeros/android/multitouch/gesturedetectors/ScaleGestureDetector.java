// Stand-in for the almeros ScaleGestureDetector (not served as a jar): the platform's
// ScaleGestureDetector, fed with the pointers' screen coordinates so that the view's own scale
// does not feed back into the span.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

public class ScaleGestureDetector extends GestureDetectorEngine {

    private final android.view.ScaleGestureDetector detector;

    public ScaleGestureDetector(Context context, android.view.ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context);
        detector = new android.view.ScaleGestureDetector(context, listener, new Handler(Looper.getMainLooper()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = event.getPointerCount();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            event.getPointerProperties(i, properties[i]);
            coords[i] = new MotionEvent.PointerCoords();
            event.getPointerCoords(i, coords[i]);
            coords[i].x = event.getRawX(i);
            coords[i].y = event.getRawY(i);
        }
        MotionEvent screenEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                event.getAction(), count, properties, coords, event.getMetaState(),
                event.getButtonState(), event.getXPrecision(), event.getYPrecision(),
                event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
        try {
            return detector.onTouchEvent(screenEvent);
        } finally {
            screenEvent.recycle();
        }
    }
}
