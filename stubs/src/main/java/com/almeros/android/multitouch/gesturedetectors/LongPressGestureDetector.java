// Stand-in for the almeros LongPressGestureDetector (not served as a jar): a finger held still
// for the long-press timeout starts the press, each move after that continues it, and lifting
// the finger (or a cancel) ends it. Moving past the touch slop, or a second finger, before the
// timeout means no long press.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class LongPressGestureDetector extends GestureDetectorEngine {

    public interface OnLongPressGestureListener {
        void onLongPressStart(MotionEvent e);

        void onLongPressContinue(MotionEvent e);

        void onLongPressEnd(MotionEvent e);
    }

    private final OnLongPressGestureListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private MotionEvent downEvent;
    private boolean pressing;

    private final Runnable startPress = new Runnable() {
        @Override
        public void run() {
            if (downEvent != null) {
                pressing = true;
                listener.onLongPressStart(downEvent);
            }
        }
    };

    public LongPressGestureDetector(Context context, OnLongPressGestureListener listener) {
        super(context);
        this.listener = listener;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            reset();
            downEvent = MotionEvent.obtain(event);
            handler.postAtTime(startPress, event.getDownTime() + ViewConfiguration.getLongPressTimeout());
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            if (!pressing) {
                reset();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (pressing) {
                listener.onLongPressContinue(event);
            } else if (downEvent != null
                    && Math.hypot(event.getRawX() - downEvent.getRawX(), event.getRawY() - downEvent.getRawY()) > touchSlop) {
                reset();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pressing) {
                listener.onLongPressEnd(event);
            }
            reset();
            break;
        default:
            break;
        }
        return true;
    }

    private void reset() {
        handler.removeCallbacks(startPress);
        pressing = false;
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
    }
}
