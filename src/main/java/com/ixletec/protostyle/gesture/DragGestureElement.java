/*
 * Turns a pan gesture into a drag that moves the referenced element by setting its cx and cy on
 * move events, with movement past the bounds damped by per-side stretch factors. Stretch factors
 * come either from expression strings evaluated through PXScriptManager or from saved floats, and
 * stay 0 when a string is empty or evaluates to null. createChildren then writes the current
 * bounds and stretch factors into the expression text of two set elements, so it must run after
 * all four fields are assigned.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.SetElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.StringUtil;

import java.util.Locale;

/**
 * A <code>DragGestureElement</code> represents a pan gesture that supports stretching.
 */
public class DragGestureElement extends PanGestureElement {

    /**
     * This is the element's name
     */
    public static final String ELEMENT_NAME = GestureElement.GestureType.DRAG.elementName();

    /**
     * Attribute names in the DOM and keys in the DataMap for the four stretch factors.
     */
    public static final String STRETCH_LEFT = "stretchLeft";
    public static final String STRETCH_RIGHT = "stretchRight";
    public static final String STRETCH_TOP = "stretchTop";
    public static final String STRETCH_BOTTOM = "stretchBottom";

    /**
     * Multipliers for the distance past each bound: 0 holds the element at the bound, and 1 lets
     * it move past the bound at full speed.
     */
    private double stretchLeft;
    private double stretchRight;
    private double stretchTop;
    private double stretchBottom;

    /**
     * Public constructor for {@link DragGestureElement}. The stretch values are
     * given as expressions that are evaluated here.
     *
     * @param context
     * @param id
     * @param refId
     * @param bounds
     * @param stretchLeftStr
     * @param stretchRightStr
     * @param stretchTopStr
     * @param stretchBottomStr
     */
    public DragGestureElement(Context context, String id, String refId, String bounds, String stretchLeftStr, String stretchRightStr, String stretchTopStr, String stretchBottomStr) {
        super(context, id, refId, bounds, GestureElement.GestureType.DRAG);

        // Each stretch expression is evaluated once, here; a null result leaves that side at 0.
        if (!StringUtil.isEmpty(stretchLeftStr)) {
            PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchLeftStr);
            if (value != null) {
                stretchLeft = value.getDoubleValue();
            }
        }

        if (!StringUtil.isEmpty(stretchRightStr)) {
            PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchRightStr);
            if (value != null) {
                stretchRight = value.getDoubleValue();
            }
        }

        if (!StringUtil.isEmpty(stretchTopStr)) {
            PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchTopStr);
            if (value != null) {
                stretchTop = value.getDoubleValue();
            }
        }

        if (!StringUtil.isEmpty(stretchBottomStr)) {
            PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchBottomStr);
            if (value != null) {
                stretchBottom = value.getDoubleValue();
            }
        }

        createChildren();
    }

    /**
     * Constructor that takes the serialized form of the class
     *
     * @param context
     * @param id
     * @param refId
     * @param bounds
     * @param stretchLeft
     * @param stretchRight
     * @param stretchTop
     * @param stretchBottom
     */
    public DragGestureElement(Context context, String id, String refId, String bounds, double stretchLeft, double stretchRight, double stretchTop, double stretchBottom) {
        super(context, id, refId, bounds, GestureElement.GestureType.DRAG);
        this.stretchLeft = stretchLeft;
        this.stretchRight = stretchRight;
        this.stretchTop = stretchTop;
        this.stretchBottom = stretchBottom;
        createChildren();
    }

    @Override
    public void saveData(DataMap data) {
        super.saveData(data);

        // Stretch factors are narrowed to float for storage and widened back to double by
        // loadData, so they can lose precision across a save and load.
        data.putFloat(STRETCH_LEFT, (float) stretchLeft);
        data.putFloat(STRETCH_RIGHT, (float) stretchRight);
        data.putFloat(STRETCH_TOP, (float) stretchTop);
        data.putFloat(STRETCH_BOTTOM, (float) stretchBottom);
    }

    /**
     * Uses the numeric constructor, so saved stretch factors are not evaluated as expressions
     * again.
     */
    public static DragGestureElement loadData(Context context, DataMap data) {
        String id = data.getString(ID);
        String refId = data.getString(REF);
        String bounds = data.getString(BOUNDS);

        double stretchLeft = data.getFloat(STRETCH_LEFT);
        double stretchRight = data.getFloat(STRETCH_RIGHT);
        double stretchTop = data.getFloat(STRETCH_TOP);
        double stretchBottom = data.getFloat(STRETCH_BOTTOM);

        return new DragGestureElement(context, id, refId, bounds, stretchLeft, stretchRight, stretchTop, stretchBottom);
    }

    /**
     * Creates the child elements that comprise this composite gesture element.
     */
    private void createChildren() {
        OnElement onElem = new OnElement("move");
        addChild(onElem);

        float limitLeft;
        // Bounds are converted from pixels to dp. With no bounds the limits are minus and plus
        // Float.MAX_VALUE, so the stretch branches only apply to positions beyond the float range.
        if (bounds != null) {
            limitLeft = PXUtil.pxToDp(bounds.left);
        }
        else {
            limitLeft = -1 * Float.MAX_VALUE;
        }

        float limitRight;
        if (bounds != null) {
            limitRight = PXUtil.pxToDp(bounds.right);
        }
        else {
            limitRight = Float.MAX_VALUE;
        }

        // Example with limitLeft 0, limitRight 100 and stretchRight 0.5: cx = 120 gives 100 + (120
        // - 100) * 0.5 = 110, while cx = 50 lies inside both limits and is kept as it is.
        String formatResultX = "cx > %f ? %f + (cx - %f) * %f : cx < %f ? %f + (cx - %f) * %f : cx";
        // Locale.US keeps the decimal separator a period, and %f writes six decimals, so 100
        // appears as 100.000000 in the expression.
        String resultX = String.format(Locale.US, formatResultX, limitRight, limitRight, limitRight, stretchRight, limitLeft, limitLeft, limitLeft, stretchLeft);

        SetElement setCX = SetElement.create(ref, "cx", resultX);
        setCX.setIsFromGestureElement(true);

        onElem.addChild(setCX);

        float limitTop;
        if (bounds != null) {
            limitTop = PXUtil.pxToDp(bounds.top);
        }
        else {
            limitTop = -1 * Float.MAX_VALUE;
        }

        float limitBottom;
        if (bounds != null) {
            limitBottom = PXUtil.pxToDp(bounds.bottom);
        }
        else {
            limitBottom = Float.MAX_VALUE;
        }

        // The vertical axis follows the same rule, using the top and bottom limits and their
        // stretch factors.
        String formatResultY = "cy > %f ? %f + (cy - %f) * %f : cy < %f ? %f + (cy - %f) * %f : cy";
        String resultY = String.format(Locale.US, formatResultY, limitBottom, limitBottom, limitBottom, stretchBottom, limitTop, limitTop, limitTop, stretchTop);

        SetElement setCY = SetElement.create(ref, "cy", resultY);
        setCY.setIsFromGestureElement(true);

        onElem.addChild(setCY);
    }
}
