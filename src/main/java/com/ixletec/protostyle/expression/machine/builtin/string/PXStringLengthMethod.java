/*
 * Implements the string length builtin: when invoked on a string it pushes its character count as
 * a double, otherwise it logs a warning and pushes nothing.
 */
package com.ixletec.protostyle.expression.machine.builtin.string;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

/**
 * Built-in "length" of strings: pushes the character count as a double.
 */
public class PXStringLengthMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.STRING) {
            // Counts UTF-16 char units, as String.length does, so "héllo" gives 5.
            env.pushDouble(invocationObject.getStringValue().length());
        } else {
            // Nothing is pushed on this path.
            env.logMessage("The length property expects a string as the invocation object");
        }
    }
}
