/*
 * Converts each element of the receiver array to its string value and pushes them as one string
 * joined by a delimiter argument. The delimiter is optional; any first argument other than
 * undefined is turned into a string.
 */
package com.ixletec.protostyle.expression.machine.builtin.array;

import android.text.TextUtils;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

import java.util.ArrayList;
import java.util.List;

public class PXArrayJoinMethod extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {
        PXExpressionValue item = args.getValue(0);
        if (invocationObject.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY) {
            String delimiter;
            if (item.getValueType() == PXExpressionValue.PXExpressionValueType.UNDEFINED) {
                // An undefined delimiter joins with nothing between elements, so ["a", "b"]
                // becomes "ab"; with ", " it becomes "a, b".
                delimiter = "";
            } else {
                delimiter = item.getStringValue();
            }

            PXArrayValue array = (PXArrayValue) invocationObject;

            List<String> resultList = new ArrayList<String>();
            for (PXExpressionValue value : array.getElements()) {
                resultList.add(value.getStringValue());
            }

            // TextUtils.join of an empty list gives an empty string.
            env.pushString(TextUtils.join(delimiter, resultList));
        } else {
            env.logMessage("The join method expects an array as the invocation object");
        }
    }
}
