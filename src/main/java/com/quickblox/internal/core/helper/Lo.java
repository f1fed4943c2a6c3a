package com.quickblox.internal.core.helper;

import android.util.Log;

/**
 * Debug log tagged with its owner's class name.
 */
public class Lo {

    private final String tag;

    public Lo(Object owner) {
        tag = owner.getClass().getSimpleName();
    }

    public void g(String message) {
        Log.d(tag, message);
    }
}
