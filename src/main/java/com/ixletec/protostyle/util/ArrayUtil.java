package com.ixletec.protostyle.util;

/** Various utility methods used for array processing. */
public class ArrayUtil {

    /**
     * Returns true if array is empty.
     *
     * @param array - the array to test.
     *
     * @return true if the array is null or empty.
     */
    public static boolean isEmpty(Object[] array) {
        return (array == null) || (array.length == 0);
    }

}
