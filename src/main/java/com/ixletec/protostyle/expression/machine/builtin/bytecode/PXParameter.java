/*
 * Holds one function parameter's name and default value, which PXByteCodeFunction reads when
 * binding arguments and printing declarations.
 */
package com.ixletec.protostyle.expression.machine.builtin.bytecode;

import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;

import java.util.Locale;

public class PXParameter
{
    private String name;
    private PXExpressionValue defaultValue;

    public PXParameter(String name, PXExpressionValue defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString()
    {
        // Only a non-null UNDEFINED default prints the bare name; a null default prints as
        // "name=null".
        return (defaultValue != null && (defaultValue.getValueType() == PXExpressionValue.PXExpressionValueType.UNDEFINED)) ?
                name : String.format(Locale.US, "%s=%s", name, defaultValue);
    }

    public String getName()
    {
        return name;
    }

    public PXExpressionValue getDefaultValue()
    {
        return defaultValue;
    }

}
