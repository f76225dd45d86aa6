package com.ixletec.protostyle.expression.machine.value;

import java.util.List;

/**
 * Represents a Protostyle expression object.
 *
 */
public interface PXExpressionObject extends PXExpressionValue {

    /**
     * Returns a list of all of the property names in this object.
     * 
     * @return the various property names
     */
    public List<String> getPropertyNames();

    /**
     * Returns the list of all of the property values in this object. The values
     * are listed in the order listed by the property names values returned by
     * the getPropertyNames method.
     * 
     * @return the various property values
     */
    public List<PXExpressionValue> getPropertyValues();

    /**
     * Returns the expression value of the property with the given name.
     * 
     * @param name
     *            the property name
     * 
     * @return the property value
     */
    public PXExpressionValue getValue(String name);

    /**
     * Sets the value of the property with the given name.
     * 
     * @param value
     *            the new property value
     * @param name
     *            the property name
     */
    public void setValue(PXExpressionValue value, String name);

    /**
     * Returns the number of properties in this object.
     * 
     * @return the number of properties
     */
    public int getLength();

}
