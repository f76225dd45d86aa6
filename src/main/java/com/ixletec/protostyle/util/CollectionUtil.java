package com.ixletec.protostyle.util;

import java.util.Collection;

/** Various utility methods used for collection processing. */
public class CollectionUtil {

    /**
     * Returns true if the collection is null or empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return (collection == null) || collection.isEmpty();
    }

    /**
     * Joins the string form of each element (String.valueOf) with the separator.
     *
     * @return the joined string; empty when the collection is null or empty
     */
    public static String toString(Collection<?> collection, String separator) {
        StringBuilder builder = new StringBuilder();
        if (collection != null) {
            boolean first = true;
            for (Object element : collection) {
                if (!first) {
                    builder.append(separator);
                }
                builder.append(String.valueOf(element));
                first = false;
            }
        }
        return builder.toString();
    }
}
