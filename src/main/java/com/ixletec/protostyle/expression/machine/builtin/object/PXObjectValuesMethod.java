/*
 * Collects each property value of the receiving object into a new array, in the order
 * getPropertyValues returns them, and pushes that array onto the stack; the object is not changed.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;

public class PXObjectValuesMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        if (invocationObject instanceof PXObjectValue) {

            PXObjectValue object = (PXObjectValue)invocationObject;
            // A new array is built on each call, so an object with no properties yields an empty
            // array rather than no push.
            PXArrayValue result = new PXArrayValue();

            for (PXExpressionValue value : object.getPropertyValues()) {

                result.pushValue(value);
            }

            env.pushValue(result);

        } else if (invocationObject.getValueType() != PXExpressionValue.PXExpressionValueType.OBJECT) {

            // Only receivers whose type is not OBJECT are logged; a value typed OBJECT that is not
            // a PXObjectValue gets neither a push nor a message.
            env.logMessage("The values method expects an object as the invocation object");
        }
    }
}
