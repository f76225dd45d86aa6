/*
 * Boxes a Java boolean, overriding truthiness, text and numeric coercion so the base class's
 * type-based defaults do not apply.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * Represents a boolean in the expression language.
 *
 */
public class PXBooleanValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private boolean value;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXBooleanValue(boolean value) {
        super(PXExpressionValueType.BOOLEAN);

        this.value = value;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public boolean getBooleanValue() {
        return value;
    }

    /**
     * Yields "true" or "false" through Boolean.toString.
     */
    @Override
    public String getStringValue() {
        return Boolean.toString(value);
    }

    /**
     * Maps true to 1.0 and false to 0.0; without this override the base class would return NaN.
     */
    @Override
    public double getDoubleValue() {
        return (value ? 1.0 : 0.0);
    }

}
