/*
 * Marks a missing result: array, object, string and wrapper lookups return the shared UNDEFINED
 * instance for unknown names, and arrays return it for out-of-range indexes.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * Represents undefined in the expression language.
 *
 */
public class PXUndefinedValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////

    public static final PXUndefinedValue UNDEFINED = new PXUndefinedValue();

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXUndefinedValue() {
        super(PXExpressionValueType.UNDEFINED);
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String getStringValue() {
        // Text is "undefined"; truthiness stays false through the base class's UNDEFINED case.
        return "undefined";
    }

}
