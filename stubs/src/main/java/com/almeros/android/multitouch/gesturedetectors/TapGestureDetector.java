// Stand-in for the almeros TapGestureDetector (not served as a jar): single taps (once no second
// tap can follow) and double taps, told apart by the platform's GestureDetector.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureDetector extends GestureDetectorEngine {

    public interface OnTapGestureListener {
        boolean onTap(TapGestureDetector detector);

        boolean onDoubleTap(TapGestureDetector detector);
    }

    private final GestureDetector detector;

    public TapGestureDetector(Context context, final OnTapGestureListener listener) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onTap(TapGestureDetector.this);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(TapGestureDetector.this);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
