package com.quickblox.internal.core.communication;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.core.server.BaseService;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One REST request and its result class. Requests run one after another on a single background
 * thread, which also calls the callbacks, so callbacks never run at the same time.
 */
public abstract class Query {

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "QBRequests");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected abstract String getUrl();

    public abstract Class getResultClass();

    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    protected void setParams(RestRequest request) {
    }

    /**
     * Called on the worker thread with the result, before the callback.
     */
    protected void onResult(Result result) {
    }

    /**
     * Puts the value unless it is null.
     */
    protected void putValue(Map<String, Object> parameters, String key, Object value) {
        if (value != null) {
            parameters.put(key, value);
        }
    }

    /**
     * Base URL + "/" + the parts joined by "/" + ".json".
     */
    protected String buildQueryUrl(Object... parts) {
        StringBuilder url = new StringBuilder(BaseService.getServiceEndpointURL());
        for (Object part : parts) {
            url.append('/').append(part);
        }
        return url.append(".json").toString();
    }

    /**
     * Sends the request and calls back with onComplete(result).
     */
    public void performAsync(QBCallback callback) {
        perform(callback, false, null);
    }

    /**
     * Sends the request and calls back with onComplete(result, context).
     */
    public void performAsync(QBCallback callback, Object context) {
        perform(callback, true, context);
    }

    private void perform(final QBCallback callback, final boolean withContext, final Object context) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Result result = createResult();
                RestRequest request = new RestRequest();
                setMethod(request);
                request.setUrl(getUrl());
                setParams(request);
                if (BaseService.getToken() != null) {
                    request.getHeaders().put("QB-Token", BaseService.getToken());
                }
                try {
                    request.send();
                    result.init(Query.this, request.getStatusCode(), request.getResponseBody());
                } catch (Exception e) {
                    result.init(Query.this, 0, null);
                }
                onResult(result);
                deliver(callback, result, withContext, context);
            }
        });
    }

    private Result createResult() {
        try {
            return (Result) getResultClass().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls back on the worker thread with a result that needed no request.
     */
    public static void completeAsync(final QBCallback callback, final Result result) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                deliver(callback, result, false, null);
            }
        });
    }

    private static void deliver(QBCallback callback, Result result, boolean withContext, Object context) {
        if (callback == null) {
            return;
        }
        if (withContext) {
            callback.onComplete(result, context);
        } else {
            callback.onComplete(result);
        }
    }
}
