/*
 * Holds a number as a double; truthiness comes from the base class's DOUBLE case, which calls
 * getDoubleValue, so 0.0 is false and 2.5 is true.
 */
package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.util.PXUtil;

/**
 * Represents a number in the expression language.
 *
 */
public class PXDoubleValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private double value;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXDoubleValue(double value) {
        super(PXExpressionValueType.DOUBLE);

        this.value = value;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String getStringValue() {
        // Text comes from the shared PXUtil.DECIMAL_FORMAT, so number formatting is set there
        // rather than by Double.toString.
        return PXUtil.DECIMAL_FORMAT.format(value);
    }

    @Override
    public double getDoubleValue() {
        return value;
    }

}
