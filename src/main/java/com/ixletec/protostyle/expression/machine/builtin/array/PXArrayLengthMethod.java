/*
 * Pushes the element count of the receiver array onto the environment's stack as a double, so an
 * array of three elements yields 3.0; any arguments are ignored.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayLengthMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionArray array = (PXExpressionArray) invocationObject;
            env.pushDouble(array.getLength());
        } else {
            // A non-array receiver only logs a message and leaves the stack unchanged.
            env.logMessage("The length property expects an array as the invocation object");
        }
    }
}
