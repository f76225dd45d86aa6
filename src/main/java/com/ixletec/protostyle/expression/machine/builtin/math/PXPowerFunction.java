/*
 * Pushes Math.pow of the first two arguments' double values onto the environment's stack, using
 * 0.0 for any argument that is absent.
 */
package com.ixletec.protostyle.expression.machine.builtin.math;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

/**
 * Compute the first argument raised to the power set by the second.
 */
public class PXPowerFunction extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        double base = (args != null) && (args.getLength() > 0) ? args.getValue(0).getDoubleValue() : 0.0;
        // A missing exponent becomes 0.0, so a single argument of 5 yields pow(5, 0) = 1.0 and no
        // arguments yield pow(0, 0) = 1.0; arguments after the second are ignored.
        double exponent = (args != null) && (args.getLength() > 1) ? args.getValue(1).getDoubleValue() : 0.0;
        double result = Math.pow(base, exponent);

        env.pushDouble(result);
    }
}
