package com.ixletec.protostyle.util;

import java.util.Collection;

/** Various utility methods used for string processing. */
public class StringUtil {

    /**
     * Returns true if the string is null or has no characters.
     */
    public static boolean isEmpty(CharSequence s) {
        return (s == null) || (s.length() == 0);
    }

    /**
     * Joins the parts with the separator, e.g. [a, b] with ", " gives "a, b".
     *
     * @return the joined string; empty when parts is null or empty
     */
    public static String join(Collection<String> parts, String separator) {
        return CollectionUtil.toString(parts, separator);
    }
}
