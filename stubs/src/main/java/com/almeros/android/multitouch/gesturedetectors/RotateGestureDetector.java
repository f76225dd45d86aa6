// Stand-in for the almeros RotateGestureDetector (not served as a jar): a two-finger turn. It
// begins when a second finger goes down and ends when a finger goes up. The listener maps each
// finger's point in the view to screen coordinates (getRawPoint), so that the view's own rotation
// does not feed back into the angle. getRotationDegreesDelta is the angle (degrees, positive
// counter-clockwise on screen) turned since the last turn that the listener accepted by returning
// true.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class RotateGestureDetector extends GestureDetectorEngine {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);

        PointF getRawPoint(PointF point);
    }

    private final OnRotateGestureListener listener;
    private double previousAngle;
    private double currentAngle;
    private boolean inProgress;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_POINTER_DOWN:
            if (!inProgress && event.getPointerCount() >= 2) {
                previousAngle = angle(event);
                currentAngle = previousAngle;
                inProgress = listener.onRotateBegin(this);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (inProgress) {
                currentAngle = angle(event);
                if (listener.onRotate(this)) {
                    previousAngle = currentAngle;
                }
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (inProgress) {
                inProgress = false;
                listener.onRotateEnd(this);
            }
            break;
        default:
            break;
        }
        return true;
    }

    public float getRotationDegreesDelta() {
        double delta = (previousAngle - currentAngle) % 360;
        if (delta >= 180) {
            delta -= 360;
        } else if (delta < -180) {
            delta += 360;
        }
        return (float) delta;
    }

    private double angle(MotionEvent event) {
        PointF first = listener.getRawPoint(new PointF(event.getX(0), event.getY(0)));
        PointF second = listener.getRawPoint(new PointF(event.getX(1), event.getY(1)));
        return Math.toDegrees(Math.atan2(second.y - first.y, second.x - first.x));
    }
}
