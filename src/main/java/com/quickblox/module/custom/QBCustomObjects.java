package com.quickblox.module.custom;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.module.custom.query.QueryCreateCustomObject;
import com.quickblox.internal.module.custom.query.QueryDeleteCustomObject;
import com.quickblox.internal.module.custom.query.QueryDeleteCustomObjects;
import com.quickblox.internal.module.custom.query.QueryGetCustomObject;
import com.quickblox.internal.module.custom.query.QueryGetCustomObjects;
import com.quickblox.internal.module.custom.query.QueryUpdateCustomObject;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.internal.module.custom.request.QBCustomObjectUpdateBuilder;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * Custom object requests. Each calls back once on the request thread; the callback may be null.
 */
public class QBCustomObjects {

    /**
     * Objects of the class that meet the builder's rules; the result is a
     * QBCustomObjectLimitedResult.
     */
    public static void getObjects(String className, QBCustomObjectRequestBuilder requestBuilder, QBCallback callback) {
        new QueryGetCustomObjects(className, requestBuilder).performAsync(callback);
    }

    /**
     * As above, calling back with onComplete(result, context).
     */
    public static void getObjects(String className, QBCustomObjectRequestBuilder requestBuilder, QBCallback callback, Object context) {
        new QueryGetCustomObjects(className, requestBuilder).performAsync(callback, context);
    }

    /**
     * One object; the result is a QBCustomObjectResult.
     */
    public static void getObject(String className, String id, QBCallback callback) {
        new QueryGetCustomObject(new QBCustomObject(className, id), false).performAsync(callback);
    }

    /**
     * Creates the object; the result is a QBCustomObjectResult with the stored object.
     */
    public static void createObject(QBCustomObject customObject, QBCallback callback) {
        new QueryCreateCustomObject(customObject).performAsync(callback);
    }

    /**
     * Sends the object's non-null fields, parent id and permissions; the result is a
     * QBCustomObjectResult with the stored object.
     */
    public static void updateObject(QBCustomObject customObject, QBCallback callback) {
        updateObject(customObject, null, callback);
    }

    /**
     * As above, with the builder's update operators (inc, push, pull, pull_all, pop).
     */
    public static void updateObject(QBCustomObject customObject, QBCustomObjectUpdateBuilder requestBuilder, QBCallback callback) {
        new QueryUpdateCustomObject(customObject, requestBuilder).performAsync(callback);
    }

    public static void deleteObject(QBCustomObject customObject, QBCallback callback) {
        new QueryDeleteCustomObject(customObject).performAsync(callback);
    }

    /**
     * Deletes the objects in one request; an empty list succeeds without one.
     */
    public static void deleteObjects(String className, StringifyArrayList<String> ids, QBCallback callback) {
        if (ids.isEmpty()) {
            Result result = new Result();
            result.init(null, 200, "");
            Query.completeAsync(callback, result);
        } else {
            new QueryDeleteCustomObjects(className, ids).performAsync(callback);
        }
    }
}
