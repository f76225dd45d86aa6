package com.ixletec.freestyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;

/**
 * An expression value that is a colour.
 */
public interface PXExpressionColor extends PXExpressionValue {

    /** The colour as an ARGB int. */
    public int getColorValue();

}
