/*
 * Reverses the receiving object in place and pushes nothing, so a caller reads the result from the
 * object itself rather than from the stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;

public class PXObjectReverseMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        if (invocationObject instanceof PXObjectValue) {

            PXObjectValue object = (PXObjectValue)invocationObject;

            object.reverse();

        } else if (invocationObject.getValueType() != PXExpressionValue.PXExpressionValueType.OBJECT) {

            // Only non-object types are reported; a receiver typed OBJECT that is not a
            // PXObjectValue is left unchanged with no message.
            env.logMessage("The reverse method expects an object as the invocation object");
        }
    }
}
