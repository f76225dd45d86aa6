/*
 * Inserts each argument into the receiver array through unshiftValue, changing the array in place,
 * and pushes no value onto the environment's stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayUnshiftMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXArrayValue array = (PXArrayValue) invocationObject;
            // Arguments are inserted one at a time in argument order, so each unshiftValue call
            // sees the array already changed by the previous argument; no arguments leave the
            // array unchanged.
            for (PXExpressionValue value : args.getElements()) {
                array.unshiftValue(value);
            }
        } else {
            env.logMessage("The unshift method expects an array as the invocation object");
        }
    }
}
