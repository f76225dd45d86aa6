/*
 * Calls a function argument once per property of the receiving object, passing the property's
 * name, its value and its zero-based position as a three-element argument array. The receiver
 * itself is handed on as the invocation object, so the callback can reach the object being
 * iterated. Nothing is pushed by this method; any stack results come from the callback.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionObject;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;

import java.util.List;

public class PXObjectForEachMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        // Only the first argument is treated as the callback, and it is read before either type
        // check runs.
        PXExpressionValue item = args.getValue(0);

        if (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION && invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {

            PXExpressionFunction function = (PXExpressionFunction)item;
            PXExpressionObject object = (PXExpressionObject)invocationObject;
            List<String> properties = object.getPropertyNames();
            // The property count is taken once before the loop, and each value is looked up by the
            // name taken from this list.
            int count = properties.size();

            for (int i = 0; i < count; i++) {

                String key = properties.get(i);
                PXExpressionValue value = object.getValue(key);
                // Each callback gets its own argument array; if getPropertyNames returns "a" then
                // "b" with values 1 and 2, the calls receive ("a", 1, 0) and then ("b", 2, 1).
                PXArrayValue newArgs = new PXArrayValue();

                newArgs.pushValue(new PXStringValue(key));
                newArgs.pushValue(value);
                newArgs.pushValue(new PXDoubleValue(i));

                function.invoke(env, invocationObject, newArgs);
            }

        } else {

            env.logMessage("The forEach method expects an object as the invocation object with a function argument");
        }
    }
}
