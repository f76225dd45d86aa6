/*
 * Builds a new array holding the elements of the receiver array for which a callback returns a
 * true boolean value, keeping their order. Each callback call gets the element and its index as a
 * double, with the receiver array as its invocation object. Each call leaves its result on the
 * environment's stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayFilterMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;

            // A fresh array, so the receiver is not changed; an empty receiver yields an empty
            // result.
            PXArrayValue result = new PXArrayValue();

            for (int i = 0; i < array.getLength(); i++) {
                PXExpressionValue value = array.getValue(i);

                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(value);
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);

                PXExpressionValue returnedValue = env.popValue();
                if (returnedValue.getBooleanValue()) {
                    // The original element is kept, not the callback's result; for [1, 2, 3] with
                    // a callback returning value > 1 the result is [2, 3].
                    result.pushValue(value);
                }
            }

            env.pushValue(result);
        } else {
            env.logMessage("The filter method expects an array as the invocation object with a function argument");
        }
    }
}
