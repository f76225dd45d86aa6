/*
 * Represents the language's null; the base class makes it false in boolean context and NaN as a
 * number.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * Represents null in the expression language.
 *
 */
public class PXNullValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////

    private static final String DESCRIPTION = "null";

    public static PXNullValue NULL_VALUE = new PXNullValue();

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXNullValue() {
        super(PXExpressionValueType.NULL);
    }

    // //////////////////////////////////////////////////////////////////////
    // Meta Methods
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Only toString is overridden, so toString gives "null" while getStringValue keeps the
        // base "[value Null]" label.
        return DESCRIPTION;
    }

}
