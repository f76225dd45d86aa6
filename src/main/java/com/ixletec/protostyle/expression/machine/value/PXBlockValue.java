/*
 * Wraps a PXExpressionByteCode as a value of type BLOCK, holding it as given and returning it
 * unchanged from getByteCodeValue. Only toString is overridden, so getStringValue still yields the
 * base class's type label.
 */
package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.instruction.PXExpressionByteCode;

import java.util.Locale;

/**
 * Represents a script block in the expression language.
 *
 */
public class PXBlockValue extends PXExpressionValueBase {

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private PXExpressionByteCode byteCode;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXBlockValue(PXExpressionByteCode byteCodeValue) {
        super(PXExpressionValueType.BLOCK);

        byteCode = byteCodeValue;
    }

    // //////////////////////////////////////////////////////////////////////
    // Value Methods
    // //////////////////////////////////////////////////////////////////////

    /**
     * Returns the block byte code value (executable code).
     * 
     * @return the byte code value
     */
    public PXExpressionByteCode getByteCodeValue() {
        return byteCode;
    }

    // //////////////////////////////////////////////////////////////////////
    // Meta Methods
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Dereferences byteCode, so this requires the block to have been built with non-null byte
        // code; the braces frame the byte code's short description.
        return String.format(Locale.US, "{ %s }",
                byteCode.getShortDescription());
    }

}
