/*
 * Runs a callback on each element of the receiver array for its side effects only, passing the
 * element and its index as a double. The method itself pushes no result. The element count is
 * taken once before the loop, so the number of calls is fixed at the length seen at entry.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

public class PXArrayForEachMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            PXExpressionFunction function = (PXExpressionFunction) item;
            PXExpressionArray array = (PXExpressionArray) invocationObject;

            int count = array.getLength();
            for (int i = 0; i < count; i++) {
                PXArrayValue newArgs = new PXArrayValue();
                newArgs.pushValue(array.getValue(i));
                newArgs.pushValue(new PXDoubleValue(i));

                // The stack top is remembered by reference before the call, so a changed top
                // afterwards shows that the callback left a value. That value is then popped to
                // keep the stack balanced across calls.
                PXExpressionValue top = env.peek();
                function.invoke(env, invocationObject, newArgs);
                // A result the callback left is dropped; a callback may also leave none.
                if (env.peek() != top) {
                    env.popValue();
                }
            }
        } else {
            env.logMessage("The forEach method expects an array as the invocation object with a function argument");
        }
    }
}
