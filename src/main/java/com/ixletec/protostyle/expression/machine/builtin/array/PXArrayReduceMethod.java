/*
 * Folds the receiver array into one value. An accumulator starting at the second argument is
 * passed with each element and its index to the callback, and each callback result becomes the
 * next accumulator. The final accumulator is pushed onto the environment's stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayReduceMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        PXExpressionValue first = args.getValue(1);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;
            // With an empty array the loop never runs and the starting value is pushed unchanged.
            PXExpressionValue result = first;

            int count = array.getLength();
            for (int i = 0; i < count; i++) {
                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(result);
                newArgs.pushValue(array.getValue(i));
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);

                // Each call must leave exactly one value; for [1, 2, 3], start 0 and a summing
                // callback, the accumulator goes 0, 1, 3, 6.
                result = env.popValue();
            }

            env.pushValue(result);
        } else {
            env.logMessage("The reduce method expects an array as the invocation object with a function and first-value arguments");
        }
    }
}
