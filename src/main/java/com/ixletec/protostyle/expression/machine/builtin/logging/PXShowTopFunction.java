/*
 * Logs a string form of the value on top of the environment's stack, optionally preceded by a
 * prefix taken from the first argument, and pushes no result of its own.
 */
package com.ixletec.protostyle.expression.machine.builtin.logging;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;

import java.util.Locale;

/**
 * The show top function allows you to see the top of the stack and
 * output that using the environment's log function.
 */
public class PXShowTopFunction extends PXFunctionValueBase {

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args) {

        PXExpressionValue item = env.peek();

        // A null result from peek is treated as an empty stack and logged as a fixed marker
        // instead of failing.
        if (item != null) {
            // Only the first argument serves as the prefix and any others are ignored; with prefix
            // "top: " and a top string "abc" the message is "top: abc".
            if (args.getLength() > 0) {
                PXExpressionValue prefix = args.getValue(0);
                env.logMessage(String.format(Locale.US, "%s%s", prefix.getStringValue(), item.getStringValue()));
            } else {
                env.logMessage(item.getStringValue());
            }
        } else {
            env.logMessage("<empty-stack>");
        }
    }
}
