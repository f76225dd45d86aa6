/*
 * Removes an element from the receiver array with shiftValue, changing the array in place, and
 * pushes the removed value onto the environment's stack; any arguments are ignored.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayShiftMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXArrayValue array = (PXArrayValue) invocationObject;
            env.pushValue(array.shiftValue());
        } else {
            // A non-array receiver only logs a message, so no value is pushed for the caller.
            env.logMessage("The shift method expects an array as the invocation object");
        }
    }
}
