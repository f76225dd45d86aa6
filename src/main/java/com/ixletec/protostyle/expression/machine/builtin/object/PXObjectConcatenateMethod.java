/*
 * Merges object arguments into the object the method is called on, changing that object in place
 * and pushing nothing onto the stack. Each argument is checked on its own, so the objects among
 * mixed arguments are still merged while each non-object is reported to the log.
 */
package com.ixletec.protostyle.expression.machine.builtin.object;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionObject;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;

import java.util.Locale;

public class PXObjectConcatenateMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        // When the receiver is not an object, no argument is examined and a single log message is
        // written.
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {

            PXObjectValue object = (PXObjectValue)invocationObject;
            int count = args.getLength();

            // Arguments are merged in index order, so each later object is applied after the
            // earlier ones.
            for (int i = 0; i < count; i++) {

                PXExpressionValue argument = args.getValue(i);

                if (argument.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {

                    object.concatenateObject((PXExpressionObject)argument);

                } else {

                    // The logged index is the argument's zero-based position; a string passed as
                    // the second argument logs index 1, and merging continues with the next
                    // argument.
                    env.logMessage(String.format(Locale.US, "Skipping non-object value in call to Object.concat at index %d", i));
                }
            }

        } else {

            env.logMessage("The push method expects an object as the invocation object");
        }
    }
}
