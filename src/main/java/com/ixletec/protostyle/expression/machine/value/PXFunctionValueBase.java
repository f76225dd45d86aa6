package com.ixletec.protostyle.expression.machine.value;

/**
 * The abstract base class for all Protostyle functions.
 *
 */
public abstract class PXFunctionValueBase extends PXExpressionValueBase
        implements PXExpressionFunction {

    public PXFunctionValueBase() {
        // Every function reports FUNCTION, so it is truthy under the base rules.
        super(PXExpressionValueType.FUNCTION);
    }

}
