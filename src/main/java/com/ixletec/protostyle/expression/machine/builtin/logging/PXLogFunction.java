/*
 * Writes each argument passed to the function to the environment's log as its own message, in
 * argument order, and pushes nothing onto the expression stack.
 */
package com.ixletec.protostyle.expression.machine.builtin.logging;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

/**
 * The log function logs each of the function arguments.
 */
public class PXLogFunction extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        // With no arguments nothing is logged; each value goes through getStringValue, so
        // non-string arguments are converted rather than rejected.
        if (args.getLength() > 0) {
            for (PXExpressionValue item : args.getElements()) {
                env.logMessage(item.getStringValue());
            }
        }
    }
}
