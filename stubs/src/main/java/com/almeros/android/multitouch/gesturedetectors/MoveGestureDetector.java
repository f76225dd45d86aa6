// Stand-in for the almeros MoveGestureDetector (not served as a jar): follows the focus (the mean
// of the pointers, in screen coordinates) from the first finger down to the last finger up.
// getFocusDelta is the focus movement since the last move that the listener accepted by returning
// true; a change in the number of fingers moves the focus without counting as movement.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class MoveGestureDetector extends GestureDetectorEngine {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private PointF lastFocus;
    private boolean inProgress;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastFocus = focus(event, -1);
            focusDelta.set(0, 0);
            inProgress = listener.onMoveBegin(this);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            lastFocus = focus(event, -1);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            lastFocus = focus(event, event.getActionIndex());
            break;
        case MotionEvent.ACTION_MOVE:
            if (inProgress) {
                PointF current = focus(event, -1);
                focusDelta.offset(current.x - lastFocus.x, current.y - lastFocus.y);
                lastFocus = current;
                if (listener.onMove(this)) {
                    focusDelta.set(0, 0);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (inProgress) {
                inProgress = false;
                listener.onMoveEnd(this);
                return true;
            }
            break;
        default:
            break;
        }
        return inProgress;
    }

    public PointF getFocusDelta() {
        return new PointF(focusDelta.x, focusDelta.y);
    }

    /**
     * The mean screen position of the pointers, leaving out the one at skipIndex (one going up).
     */
    private static PointF focus(MotionEvent event, int skipIndex) {
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                x += event.getRawX(i);
                y += event.getRawY(i);
                count++;
            }
        }
        return count == 0 ? new PointF() : new PointF(x / count, y / count);
    }
}
