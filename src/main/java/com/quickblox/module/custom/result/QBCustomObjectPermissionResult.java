/*
 * Parses one custom object whose body includes its permissions. The class name comes from the
 * QueryBaseCustomObject that made the request. The deserializer gets true as its second argument,
 * unlike the one QBCustomObjectResult uses.
 */
package com.quickblox.module.custom.result;

import com.google.gson.GsonBuilder;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.module.custom.deserializer.QBCustomObjectDeserializer;
import com.quickblox.internal.module.custom.query.QueryBaseCustomObject;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * One custom object read with its permissions.
 */
public class QBCustomObjectPermissionResult extends Result {

    private QBCustomObject customObject;

    @Override
    protected void parse(Query query, String body) {
        // A query that does not derive from QueryBaseCustomObject fails this cast with a
        // ClassCastException.
        String className = ((QueryBaseCustomObject) query).getClassName();
        customObject = new GsonBuilder()
                .registerTypeAdapter(QBCustomObject.class, new QBCustomObjectDeserializer(className, true))
                .create().fromJson(body, QBCustomObject.class);
    }

    public QBCustomObject getCustomObject() {
        return customObject;
    }
}
