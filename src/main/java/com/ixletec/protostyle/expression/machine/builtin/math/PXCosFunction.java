/*
 * Pushes the cosine of the first argument's double value onto the environment's stack, in radians
 * as Math.cos takes it; extra arguments are ignored.
 */
package com.ixletec.protostyle.expression.machine.builtin.math;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

/**
 * Compute the cosine of the first argument.
 */
public class PXCosFunction extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        // Kept for a null or empty argument list, so the pushed result is then 0, not cos(0) = 1;
        // one double is pushed on every path.
        double result = 0;

        if (args != null) {
            if (args.getLength() > 0) {
                PXExpressionValue item = args.getValue(0);
                result = Math.cos(item.getDoubleValue());
            }
        }

        env.pushDouble(result);
    }
}
