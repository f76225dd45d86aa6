/*
 * Tests whether a callback holds for at least one element of the receiver array. The callback is
 * called in order with the element and its index as a double, and each result is read from the
 * environment's stack. The loop stops at the first true result, and one boolean is pushed.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArraySomeMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;

            // Starts false, so an empty array yields false without calling the callback.
            boolean result = false;
            for (int i = 0; i < array.getLength(); i++) {
                PXExpressionValue value = array.getValue(i);

                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(value);
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);

                PXExpressionValue returnedValue = env.popValue();
                // For [1, 3, 4] with an is-even callback, indexes 0 and 1 return false and index 2
                // returns true, so the loop breaks and true is pushed; elements after a match are
                // never visited.
                if (returnedValue.getBooleanValue()) {
                    result = true;
                    break;
                }
            }
            env.pushBoolean(result);
        } else {
            env.logMessage("The some method expects an array as the invocation object with a function argument");
        }
    }
}
