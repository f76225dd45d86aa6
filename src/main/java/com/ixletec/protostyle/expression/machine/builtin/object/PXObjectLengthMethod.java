/*
 * Pushes the receiving object's length onto the stack, or logs a message and pushes nothing when
 * the receiver is not an object.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionObject;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXObjectLengthMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {

            PXExpressionObject object = (PXExpressionObject)invocationObject;
            // The int length goes through pushDouble, so 3 arrives as 3.0; on the error path no
            // value is pushed, so callers see a different stack depth.
            env.pushDouble(object.getLength());

        } else {

            env.logMessage("The length property expects an object as the invocation object");
        }
    }
}
