/*
 * Tests whether a callback holds for every element of the receiver array. The callback is called
 * in order with the element and its index as a double, and each result is read from the
 * environment's stack. The loop stops at the first false result, and one boolean is pushed.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayEveryMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;

            // Starts true, so an empty array yields true without calling the callback.
            boolean result = true;
            for (int i = 0; i < array.getLength(); i++) {
                PXExpressionValue value = array.getValue(i);

                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(value);
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);

                PXExpressionValue returnedValue = env.popValue();
                // For [2, 4, 5] with an is-even callback, index 2 returns false, so the loop
                // breaks and false is pushed.
                if (!returnedValue.getBooleanValue()) {
                    result = false;
                    break;
                }
            }
            env.pushBoolean(result);
        } else {
            // On a bad argument or receiver only a message is logged and nothing is pushed.
            env.logMessage("The every method expects an array as the invocation object with a function argument");
        }
    }
}
