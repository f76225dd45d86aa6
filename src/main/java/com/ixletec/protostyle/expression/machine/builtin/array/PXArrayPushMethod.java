/*
 * Appends every argument to the receiver array in argument order, changing that array in place.
 * Unlike most array builtins here it pushes no value onto the environment's stack, neither on
 * success nor on the logged error path.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayPushMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXArrayValue array = (PXArrayValue) invocationObject;
            // Calling push with no arguments leaves the array unchanged.
            for (PXExpressionValue value : args.getElements()) {
                array.pushValue(value);
            }
        } else {
            env.logMessage("The push method expects an array as the invocation object");
        }
    }
}
