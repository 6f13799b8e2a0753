// Stand-in for the SDN controller's SDK (not the real one): written from this project's callers.
package com.hp.util;

import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Returns true if the string is null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Joins the items' string forms with the separator; e.g. [a, b] and "," give "a,b".
     */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(item);
        }
        return sb.toString();
    }
}
