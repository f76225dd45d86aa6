/*
 * Builds a new array holding each property name of the receiving object as a string value, in the
 * order getPropertyNames returns them, and pushes that array onto the stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;

public class PXObjectKeysMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        // Success depends on the instanceof test, since the names come from PXObjectValue; an
        // object with no properties still pushes an empty array.
        if (invocationObject instanceof PXObjectValue) {

            PXObjectValue object = (PXObjectValue)invocationObject;
            PXArrayValue result = new PXArrayValue();

            for (String propertyName : object.getPropertyNames()) {

                result.pushValue(new PXStringValue(propertyName));
            }

            env.pushValue(result);

        } else if (invocationObject.getValueType() != PXExpressionValue.PXExpressionValueType.OBJECT) {

            // Reached only for non-object types; a receiver typed OBJECT that is not a
            // PXObjectValue matches neither branch, so nothing is pushed or logged for it.
            env.logMessage("The keys method expects an object as the invocation object");
        }
    }
}
