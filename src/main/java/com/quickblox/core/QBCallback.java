package com.quickblox.core;

import com.quickblox.core.result.Result;

/**
 * Receives the result of a request. A facade calls one of the two forms, once: the one with a
 * context when it was given one.
 */
public interface QBCallback {

    void onComplete(Result result);

    void onComplete(Result result, Object context);
}
