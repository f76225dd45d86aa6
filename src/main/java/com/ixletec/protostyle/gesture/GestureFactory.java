/*
 * Builds a gesture element from a DOM node whose element name, such as tap or drag, selects the
 * gesture type. The id, ref and bounds attributes are read for every type, and each type reads its
 * own extra attributes before its constructor is called. An unrecognized name, a type without a
 * case, or an exception from a constructor leads to a null result. An error is logged for the
 * first and last of these.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GestureFactory {

    private static final String TAG = GestureFactory.class.getSimpleName();

    /**
     * Creates the gesture element matching the given node's name.
     */
    public static GestureElement createGesture(Context context, View rootView, ProtostyleElement parent, Node node) {

        String typeStr = node.getNodeName();        // the type of the element is its node name, e.g. <tap>
        GestureElement.GestureType type;
        try {
            // Lowercasing with Locale.US lets names such as Tap match and avoids locale-specific
            // case rules. Any exception from the lookup is reported as an unrecognized type.
            type = GestureElement.GestureType.fromElementName(typeStr.toLowerCase(Locale.US));
        }
        catch (Exception e) {
            ProtostyleLog.e(TAG, "Unrecognized type %s", typeStr);
            return null;
        }

        NamedNodeMap attrs = node.getAttributes();
        String id = DOMUtil.getAttributeValue(attrs, GestureElement.ID);
        String refId = DOMUtil.getAttributeValue(attrs, GestureElement.REF);
        String bounds = DOMUtil.getAttributeValue(attrs, GestureElement.BOUNDS);

        // A missing ref is only logged, and construction still goes ahead with that value.
        if (StringUtil.isEmpty(refId)) {
            ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <%s> elements.", type.elementName());
        }

        GestureElement gestureElement = null;

        try {
            switch (type) {
                case PAN:
                    gestureElement = new PanGestureElement(context, id, refId, bounds);
                    break;
                case SCROLL:
                    gestureElement = new ScrollGestureElement(context, id, refId, bounds);
                    break;
                case TAP:
                    String tapCountStr = DOMUtil.getAttributeValue(attrs, TapGestureElement.TAP_COUNT);
                    // Defaults to a single tap: a value such as "2" gives 2, while "two" logs an
                    // error and keeps 1.
                    int tapCount = 1;

                    if (!StringUtil.isEmpty(tapCountStr)) {
                        try {
                            tapCount = Integer.parseInt(tapCountStr);
                        }
                        catch (NumberFormatException e) {
                            ProtostyleLog.e(TAG, "the value for '%s' attribute is not an integer: %s", TapGestureElement.TAP_COUNT, tapCountStr);
                        }
                    }

                    gestureElement = new TapGestureElement(context, id, refId, bounds, tapCount);
                    break;
                case RESIZE:
                    String scaleMin = DOMUtil.getAttributeValue(attrs, ResizeGestureElement.MIN_SCALE);
                    String scaleMax = DOMUtil.getAttributeValue(attrs, ResizeGestureElement.MAX_SCALE);
                    String stretchMin = DOMUtil.getAttributeValue(attrs, ResizeGestureElement.STRETCH_MIN);
                    String stretchMax = DOMUtil.getAttributeValue(attrs, ResizeGestureElement.STRETCH_MAX);

                    // The scale and stretch attributes are passed on as raw strings for the
                    // constructor to interpret.
                    gestureElement = new ResizeGestureElement(context, id, refId, bounds, scaleMin, scaleMax, stretchMin, stretchMax);
                    break;
                case DRAG:
                    String stretchLeft = DOMUtil.getAttributeValue(attrs, DragGestureElement.STRETCH_LEFT);
                    String stretchRight = DOMUtil.getAttributeValue(attrs, DragGestureElement.STRETCH_RIGHT);
                    String stretchTop = DOMUtil.getAttributeValue(attrs, DragGestureElement.STRETCH_TOP);
                    String stretchBottom = DOMUtil.getAttributeValue(attrs, DragGestureElement.STRETCH_BOTTOM);

                    // The stretch attributes are passed as expression strings, which the drag
                    // constructor evaluates.
                    gestureElement = new DragGestureElement(context, id, refId, bounds, stretchLeft, stretchRight, stretchTop, stretchBottom);
                    break;
                case LONGPRESS:
                    gestureElement = new LongPressGestureElement(context, id, refId, bounds);
                    break;
                case TURN:
                    // These names differ from the resize case because all cases of a switch share
                    // one scope in Java.
                    String angleMin = DOMUtil.getAttributeValue(attrs, RotateGestureElement.MIN_ANGLE);
                    String angleMax = DOMUtil.getAttributeValue(attrs, RotateGestureElement.MAX_ANGLE);
                    String turnStretchMin = DOMUtil.getAttributeValue(attrs, RotateGestureElement.STRETCH_MIN);
                    String turnStretchMax = DOMUtil.getAttributeValue(attrs, RotateGestureElement.STRETCH_MAX);

                    gestureElement = new RotateGestureElement(context, id, refId, bounds, angleMin, angleMax, turnStretchMin, turnStretchMax);
                    break;
                // A type with no case here leaves the result null without logging.
                default:
                    break;
            }
        }
        catch (Exception e) {
            // A constructor failure is logged with its exception, and the method then returns
            // null.
            ProtostyleLog.e(TAG, e, "Error while creating a gesture element");
        }

        return gestureElement;
    }
}
