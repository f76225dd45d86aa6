package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;

/**
 * The interface which all expression language functions must implement.
 *
 */
public interface PXExpressionFunction extends PXExpressionValue {

    /**
     * Invokes the function. It is up to the invoking machinery to properly
     * prepare the environment in which the function executes.
     * 
     * @param environment
     *            the machine environment
     * @param thisValue
     *            the 'self' object
     * @param arguments
     *            the list of arguments values
     */
    public void invoke(PXExpressionEnvironment environment,
            PXExpressionValue thisValue, PXExpressionArray arguments);

}
