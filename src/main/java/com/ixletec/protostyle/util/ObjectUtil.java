package com.ixletec.protostyle.util;

/** Various utility methods used for object comparison. */
public class ObjectUtil {

    /**
     * Returns true if both objects are null or a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
