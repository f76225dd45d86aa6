/*
 * Adds key/value pairs from the arguments to the receiving object in place, reading arguments as
 * alternating key and value entries, and pushes no result onto the stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;

public class PXObjectPushMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {

            PXObjectValue object = (PXObjectValue)invocationObject;
            // start is 1 for an odd argument count and count drops that one, so the loop visits
            // only complete pairs; with five arguments count is 4, pairs (0,1) and (2,3) are added
            // and the fifth is ignored.
            int start = args.getLength() % 2;
            int count = args.getLength() - start;

            for (int i = 0; i < count; i += 2) {

                PXExpressionValue key = args.getValue(i);
                PXExpressionValue value = args.getValue(i + 1);

                // Keys are converted with getStringValue, so a non-string key is stored under its
                // string form; pairs are added in argument order.
                object.pushValue(value, key.getStringValue());
            }

        } else {

            env.logMessage("The push method expects an object as the invocation object");
        }
    }
}
