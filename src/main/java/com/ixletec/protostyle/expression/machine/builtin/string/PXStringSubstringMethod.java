/*
 * Implements the string substring builtin: up to two numeric arguments become clamped int indices,
 * missing ones default to 0 and the length, and the text between them is pushed. Any other
 * receiver only logs a warning.
 */
package com.ixletec.protostyle.expression.machine.builtin.string;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

/**
 * Built-in "substring(start[, end])" of strings. Indices are truncated and kept within the string;
 * a missing end means the string's length.
 */
public class PXStringSubstringMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.STRING) {
            String value = invocationObject.getStringValue();
            int length = value.length();
            // With no arguments start is 0 and end is the length, so the whole string is pushed.
            int start = (args.getLength() > 0) ? clamp(args.getValue(0).getDoubleValue(), length) : 0;
            int end = (args.getLength() > 1) ? clamp(args.getValue(1).getDoubleValue(), length) : length;

            // Indices given in reverse order are swapped: on "hello", substring(4, 1) pushes
            // "ell", the same as substring(1, 4).
            env.pushString(value.substring(Math.min(start, end), Math.max(start, end)));
        } else {
            env.logMessage("The substring method expects a string as the invocation object");
        }
    }

    private static int clamp(double index, int length) {
        // NaN becomes 0, values are kept within 0 and length, and the cast truncates; with length
        // 5, 2.9 gives 2, -3 gives 0 and 8 gives 5.
        return (int) Math.max(0, Math.min(length, Double.isNaN(index) ? 0 : index));
    }
}
