package com.ixletec.protostyle.expression.machine.scope;

import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;

/**
 * A table of named values that expressions can read and assign. The environment searches its
 * scopes from the innermost outwards, then the globals.
 */
public interface PXExpressionScope {

    /**
     * Returns the value stored under the given name, or null when the name is absent.
     */
    public PXExpressionValue getValue(String name);

    public boolean hasValue(String name);

    public void setValue(PXExpressionValue value, String name);

    public void setDoubleValue(double value, String name);

}
