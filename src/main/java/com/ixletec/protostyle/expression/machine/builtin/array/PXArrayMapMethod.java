/*
 * Builds a new array whose element at each index is the callback's result for the receiver's
 * element at that index, then pushes it. The callback gets the element and its index as a double,
 * with the receiver as invocation object. The length is captured once before the loop.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayMapMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;

            PXArrayValue result = new PXArrayValue();

            int count = array.getLength();
            for (int i = 0; i < count; i++) {
                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(array.getValue(i));
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);

                // Every callback call must leave exactly one value on the stack. It is popped
                // straight into the result, so for [1, 2] with a doubling callback the result is
                // [2, 4].
                result.pushValue(env.popValue());
            }

            env.pushValue(result);
        } else {
            env.logMessage("The map method expects an array as the invocation object with a function argument");
        }
    }
}
