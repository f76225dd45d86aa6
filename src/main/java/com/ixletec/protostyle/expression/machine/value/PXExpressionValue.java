package com.ixletec.protostyle.expression.machine.value;

/**
 * Represents a Protostyle expression value.
 *
 */
public interface PXExpressionValue {

    /** Typing information for expression values. */
    public enum PXExpressionValueType {
        /**
         * Adding a constant here also needs a case in PXExpressionValueBase.getStringValue, or
         * that value prints "<unknown>". MARK is the stack barrier that PXArrayValue.getArray and
         * PXObjectValue.getObject stop at.
         */
        UNKNOWN, BOOLEAN, DOUBLE, STRING, ARRAY, OBJECT, FUNCTION, NULL, UNDEFINED, BLOCK, MARK
    }

    /**
     * Returns the value type of this expression value.
     * 
     * @return the value type
     */
    public PXExpressionValueType getValueType();

    /**
     * Returns the boolean value of this expression value. Some types (e.g.,
     * null, undefined) will always return false.
     * 
     * @return the boolean value
     */
    public boolean getBooleanValue();

    /**
     * Returns a human-readable string value for this expression value.
     * 
     * @return the string value
     */
    public String getStringValue();

    /**
     * Returns the numeric double value for this expression value.
     * 
     * @return the double value
     */
    public double getDoubleValue();

    /**
     * Returns the object property value for the property with the given name.
     * 
     * @param name
     *            the property name
     * 
     * @return the property value
     */
    public PXExpressionValue getValue(String name);

    /**
     * Sets the object property value for the property with the given name.
     * 
     * @param value
     *            the new property value
     * @param name
     *            the property name
     */
    public void setValue(PXExpressionValue value, String name);

}
