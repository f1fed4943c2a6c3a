package com.quickblox.internal.core.helper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that also gives its items joined by commas. Like ArrayList's copy constructor, it throws
 * for a null collection.
 */
public class StringifyArrayList<T> extends ArrayList<T> {

    public StringifyArrayList(Collection<T> items) {
        super(items);
    }

    public String getItemsAsString() {
        return ToStringHelper.toString(this, ",");
    }
}
