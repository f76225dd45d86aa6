package com.ixletec.protostyle.expression.machine.value;

/**
 * A null return means the property is absent. PXObjectValueWrapper turns that into UNDEFINED.
 */
public interface PXPropertiesHolder {

    /**
     * Returns the property value for the specified property name.
     * 
     * @param propertyName
     *            the name of the property for which to check
     * @return the contained property value, or null if not found
     */
    public PXExpressionValue get(String propertyName);

}
