/*
 * Parses a <range> element into a linear mapping from a span of source values to target values.
 * RangesElement uses it to drive one layer property from another. The create factory reads the
 * sourceBegin, sourceEnd and rate attribute strings, and the constructor evaluates each one
 * through the script manager, keeping only numeric results. The target offset is not parsed: it is
 * set at run time through setTargetStart, so getTargetValue depends on the last anchoring.
 */
package com.ixletec.protostyle.element;

import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A mapping between an input range (source) and an output range (value).
 */
public class RangeElement extends BaseProtostyleElement {

    private static final String TAG = RangeElement.class.getSimpleName();

    private static final String SOURCE_BEGIN = "sourceBegin";
    private static final String SOURCE_END = "sourceEnd";
    private static final String RATE = "rate";

    public static final String ELEMENT_NAME = "range";


    /**
     * Source bounds may be given in either order; contains and getTargetValue also handle a
     * descending span, where begin is greater than end. Each numeric field stays 0 when its
     * expression does not evaluate to a double.
     */
    private float sourceBegin;

    private float sourceEnd;

    private float rate;

    /**
     * Target value that corresponds to sourceBegin; it starts at 0 and changes only through
     * setTargetStart.
     */
    private float targetBegin;

    /**
     * Parses and creates the range element based on attributes provided in DOM.
     */
    public static RangeElement create(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        String sourceBegin = DOMUtil.getAttributeValue(attributes, SOURCE_BEGIN);
        String sourceEnd = DOMUtil.getAttributeValue(attributes, SOURCE_END);
        // Missing bounds are only logged; the element is still built regardless.
        if (StringUtil.isEmpty(sourceBegin)) {
            ProtostyleLog.e(TAG, "A non-empty 'sourceBegin' attribute must be defined in <range> elements.");
        }
        if (StringUtil.isEmpty(sourceEnd)) {
            ProtostyleLog.e(TAG, "A non-empty 'sourceEnd' attribute must be defined in <range> elements.");
        }

        // No check is made on rate, and a rate that does not evaluate to a double leaves the
        // mapping flat at targetBegin.
        String rate = DOMUtil.getAttributeValue(attributes, RATE);

        return new RangeElement(sourceBegin, sourceEnd, rate);
    }

    public RangeElement(String sourceBegin, String sourceEnd, String rate) {
        PXExpressionValue value;

        value =
                PXScriptManager.getInstance().evaluate(sourceBegin);
        if (value != null && value.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
            this.sourceBegin = (float) value.getDoubleValue();
        }

        value =
                PXScriptManager.getInstance().evaluate(sourceEnd);
        if (value != null && value.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
            this.sourceEnd = (float) value.getDoubleValue();
        }

        value =
                PXScriptManager.getInstance().evaluate(rate);
        if (value != null && value.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
            this.rate = (float) value.getDoubleValue();
        }
    }

    /**
     * Inclusive test against the ordered bounds, so a range of 100..0 contains 0, 50 and 100 just
     * as 0..100 does.
     */
    public boolean contains(float sourceValue) {
        float begin = Math.min(sourceBegin, sourceEnd);
        float end = Math.max(sourceBegin, sourceEnd);

        return (sourceValue >= begin && sourceValue <= end);
    }

    /**
     * Clamps the input to the span, then maps linearly from targetBegin. Example: begin 0, end
     * 100, rate 2, targetBegin 10; an input of 150 clamps to 100 and yields 10 + 100 * 2 = 210.
     */
    public float getTargetValue(float sourceValue) {
        if (sourceBegin < sourceEnd) {
            sourceValue = Math.min(sourceValue, sourceEnd);
            sourceValue = Math.max(sourceValue, sourceBegin);
        } else {
            sourceValue = Math.min(sourceValue, sourceBegin);
            sourceValue = Math.max(sourceValue, sourceEnd);
        }

        return targetBegin + (sourceValue - sourceBegin) * rate;
    }

    public float getSourceBegin() {
        return this.sourceBegin;
    }

    public float getSourceEnd() {
        return this.sourceEnd;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }


    /**
     * Solves targetBegin so that getTargetValue(sourceValue) returns targetValue while sourceValue
     * lies inside the span. Example: sourceBegin 0, rate 2, source 30 and target 100 give
     * targetBegin 100 - 30 * 2 = 40.
     */
    public void setTargetStart(float sourceValue, float targetValue) {
        float tgtBegin = targetValue - (sourceValue - this.sourceBegin) * this.rate;

        this.setTargetStart(tgtBegin);

    }

    public void setTargetStart(float targetValue) {
        this.targetBegin = targetValue;
    }
}
