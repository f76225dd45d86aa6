/*
 * Exposes long presses as gesture events. The element creates a LongPressGestureDetector with
 * itself as the listener, and the detector's start, continue and end callbacks fire the begin,
 * move and end events.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.view.MotionEvent;

import com.almeros.android.multitouch.gesturedetectors.LongPressGestureDetector;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;

/**
 * A <code>LongPressGestureElement</code> represents a long press gesture.
 */
public class LongPressGestureElement extends GestureElement implements LongPressGestureDetector.OnLongPressGestureListener {

    /**
     * This is the element's name
     */
    public static String ELEMENT_NAME = GestureElement.GestureType.LONGPRESS.elementName();

    /**
     * Public constructor for {@link LongPressGestureElement}.
     *
     * @param context
     * @param id
     * @param refId
     * @param bounds
     */
    public LongPressGestureElement(Context context, String id, String refId, String bounds) {
        super(context, id, refId, bounds, GestureElement.GestureType.LONGPRESS);
        // The detector is stored in the inherited gestureDetector field, and this element receives
        // its callbacks.
        gestureDetector = new LongPressGestureDetector(context, this);
    }


    // ==============================================================
    // Gesture handlers.
    // ==============================================================

    @Override
    public void onLongPressStart(MotionEvent e) {
        fireEvent("begin");
    }

    @Override
    public void onLongPressContinue(MotionEvent e) {
        fireEvent("move");
    }

    @Override
    public void onLongPressEnd(MotionEvent e) {
        fireEvent("end");
    }

    /**
     * Restores only id, ref and bounds, because this class keeps no further state of its own.
     */
    public static LongPressGestureElement loadData(Context context, DataMap data) {
        String id = data.getString(ID);
        String refId = data.getString(REF);
        String bounds = data.getString(BOUNDS);

        return new LongPressGestureElement(context, id, refId, bounds);
    }
}
