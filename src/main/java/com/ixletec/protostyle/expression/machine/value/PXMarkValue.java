/*
 * A barrier value on the machine's value stack: PXArrayValue.getArray and PXObjectValue.getObject
 * pop values until they reach it. Truthiness is true through the base class.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * Represents a mark, or barrier, in the expression language.
 *
 */
public class PXMarkValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////

    private static String DESCRIPTION = "mark";

    /**
     * The collectors compare with != against this instance, so a separately constructed
     * PXMarkValue would not stop them.
     */
    public static final PXMarkValue MARK = new PXMarkValue();

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXMarkValue() {
        super(PXExpressionValueType.MARK);
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String getStringValue() {
        return DESCRIPTION;
    }

}
