package com.quickblox.internal.core.helper;

import java.util.Collection;

public class ToStringHelper {

    /**
     * Joins the items' text with the separator, e.g. [a, b] and "," give "a,b".
     */
    public static String toString(Collection<?> items, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : items) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(item);
        }
        return text.toString();
    }
}
