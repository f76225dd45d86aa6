/*
 * Animates one named numeric value of a FilterElement, the name being given at construction. Each
 * applied frame stores the value on the element and then calls applyAll on it. The starting value
 * is read back from the element's stored expression value as a double.
 */
package com.ixletec.protostyle.transform;

import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;

public class FilterTransform extends NumericTransform<FilterElement> {

    private String property;

    public FilterTransform(String property) {
        super();
        this.property = property;
    }

    @Override
    protected void apply(FilterElement target, Number value, int valueUnits) {
        if (target != null && target.get(this.property) != value) {
            target.setValue(this.property, value.floatValue());
            // applyAll is called after every setValue, so each frame re-applies the element's
            // values.
            target.applyAll();
        }
    }

    @Override
    public Number getCurrentValue(FilterElement target) {
        // Falls back to the inherited default of 0 when the target is null or holds no value for
        // the property.
        Number value = getDefaultValue();
        if(target != null) {
            PXExpressionValue expVal = target.get(this.property);
            if(expVal != null) {
                value = expVal.getDoubleValue();
            }
        }
        return value;
    }

    @Override
    public String getPropertyName() {
        return this.property;
    }
   
}
