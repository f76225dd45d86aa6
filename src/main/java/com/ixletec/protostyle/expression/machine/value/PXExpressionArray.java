package com.ixletec.protostyle.expression.machine.value;

import java.util.List;

/**
 * Represents an array to the expression machine.
 *
 */
public interface PXExpressionArray extends PXExpressionValue {

    /**
     * Returns the number of elements in this array.
     * 
     * @return the number of elements
     */
    public int getLength();

    /**
     * Returns a list of all of the elements in this array.
     * 
     * @return this array's elements
     */
    public List<PXExpressionValue> getElements();

    /**
     * Returns the element at the given index.
     * 
     * @param index
     *            the index
     * @return the element at the index
     */
    public PXExpressionValue getValue(int index);

    /**
     * Sets the value at the given index.
     * 
     * @param value
     *            the new value
     * @param index
     *            the index
     */
    public void setValue(PXExpressionValue value, int index);

}
