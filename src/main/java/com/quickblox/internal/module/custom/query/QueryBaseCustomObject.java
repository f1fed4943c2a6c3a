/*
 * Shared base for requests about a single custom object. It keeps the object and derives the URL
 * from its class name and id.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.communication.Query;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * A request about one custom object: data/{class}/{id}.json, or data/{class}.json without an id.
 */
public abstract class QueryBaseCustomObject extends Query {

    protected QBCustomObject customObject;

    public QueryBaseCustomObject(QBCustomObject customObject) {
        this.customObject = customObject;
    }

    public String getClassName() {
        return customObject.getClassName();
    }

    @Override
    protected String getUrl() {
        // For class Note, id 5 gives {base}/data/Note/5.json; with a null id it gives
        // {base}/data/Note.json.
        if (customObject.getCustomObjectId() == null) {
            return buildQueryUrl("data", customObject.getClassName());
        }
        return buildQueryUrl("data", customObject.getClassName(), customObject.getCustomObjectId());
    }
}
