package com.ixletec.ixletec;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This RelativeLayout will provide the root view for a ProtoStyle prototype presented on
 * an Android Wear device.
 */
@SuppressLint("ViewConstructor")
public class PrototypeRootLayout extends RelativeLayout {

    /**
     * Implement this interface to receive touch event notifications.
     */
    public static interface TouchListener {

        /**
         * Override this method to receive touch events.
         * 
         * @param event
         * @return <code>true</code> if the event was handled, otherwise <code>false</code> to
         *         allow further processing.
         */
        public boolean onTouchEventReceived(MotionEvent event);
    }

    /**
     * A listener added twice is kept once; notification order is not defined.
     */
    private Set<TouchListener> touchListeners = new HashSet<TouchListener>();

    /**
     * Set when the prototype is scaled to fit the screen, or when it is larger than the screen.
     */
    public boolean scaled, exceedsScreen;

    private boolean recordTouchPoints;
    private final List<PointF> touchPoints = new ArrayList<PointF>();

    /** What the listeners answered for the event now on its way down. */
    private boolean listenersHandled;

    /**
     * Creates a new PrototypeRootLayout using the specified context.
     * 
     * @param context
     */
    public PrototypeRootLayout(Context context) {
        super(context);
    }

    /**
     * Adds a TouchListener to this PrototypeRootLayout.
     * 
     * @param listener TouchListener to add.
     */
    public void addTouchListener(TouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * Removes a TouchListener from this PrototypeRootLayout.
     * 
     * @param listener TouchListener to remove.
     */
    public void removeTouchListener(TouchListener listener) {
        touchListeners.remove(listener);
    }

    /**
     * Listeners see every event on its way down, before any child. Returning true makes this
     * layout take over the gesture from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isHandled = listenersHandled;
        if (!isHandled) {
            isHandled = super.onInterceptTouchEvent(event);
        }

        return isHandled;
    }

    /**
     * While on, the pointers of the current touch are kept for a recording to draw.
     */
    public void setRecordTouchPoints(boolean record) {
        recordTouchPoints = record;
        synchronized (touchPoints) {
            touchPoints.clear();
        }
    }

    public List<PointF> getTouchPoints() {
        synchronized (touchPoints) {
            return new ArrayList<PointF>(touchPoints);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (recordTouchPoints) {
            int action = event.getActionMasked();
            synchronized (touchPoints) {
                touchPoints.clear();
                for (int i = 0; i < event.getPointerCount(); i++) {
                    boolean lifted = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                            || (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()));
                    if (!lifted) {
                        touchPoints.add(new PointF(event.getX(i), event.getY(i)));
                    }
                }
            }
        }
        // Listeners get every event here, as the intercept step is skipped once no child holds
        // the gesture or a child disallows interception.
        listenersHandled = fireOnTouchEventReceived(event);
        return super.dispatchTouchEvent(event);
    }

    // ==========================================================================
    // Private methods
    // ==========================================================================

    private boolean fireOnTouchEventReceived(MotionEvent event) {
        // Uses |= rather than short-circuiting, so every listener is notified even after one has
        // handled the event.
        boolean isHandled = false;

        for (TouchListener listener : touchListeners) {
            isHandled |= listener.onTouchEventReceived(event);
        }

        return isHandled;
    }
}
