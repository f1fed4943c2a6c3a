package com.quickblox.core;

import com.quickblox.core.result.Result;

/**
 * Callback whose context form passes the result on to {@link #onComplete(Result)}.
 */
public class QBCallbackImpl implements QBCallback {

    @Override
    public void onComplete(Result result) {
    }

    @Override
    public void onComplete(Result result, Object context) {
        onComplete(result);
    }
}
