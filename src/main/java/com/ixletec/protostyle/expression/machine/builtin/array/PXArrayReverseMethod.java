/*
 * Reverses the receiver array in place through its reverse method. It pushes no value onto the
 * environment's stack, so callers see only the changed array, and any arguments are ignored.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayReverseMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXArrayValue array = (PXArrayValue) invocationObject;
            array.reverse();
        } else {
            // A non-array receiver only logs a message and the stack is left as it was.
            env.logMessage("The reverse method expects an array as the invocation object");
        }
    }
}
