package com.ixletec.protostyle.expression.machine.scope;

import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.expression.machine.value.PXUndefinedValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain name to value scope. It holds no built-in methods, so every name resolves to what was
 * stored under it.
 */
public class PXScope implements PXExpressionScope, PXPropertiesHolder {

    private final Map<String, PXExpressionValue> symbols = new LinkedHashMap<String, PXExpressionValue>();

    public PXScope() {
    }

    @Override
    public PXExpressionValue getValue(String name) {
        return symbols.get(name);
    }

    @Override
    public boolean hasValue(String name) {
        return symbols.containsKey(name);
    }

    @Override
    public void setValue(PXExpressionValue value, String name) {
        // A missing value, such as a parameter without a default, is stored as undefined.
        symbols.put(name, (value != null) ? value : PXUndefinedValue.UNDEFINED);
    }

    @Override
    public void setDoubleValue(double value, String name) {
        setValue(new PXDoubleValue(value), name);
    }

    @Override
    public PXExpressionValue get(String propertyName) {
        return getValue(propertyName);
    }

    public void removeValue(String name) {
        symbols.remove(name);
    }

    public void removeAllSymbols() {
        symbols.clear();
    }
}
