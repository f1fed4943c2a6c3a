/*
 * Keeps a custom object, through the parent class, and the name of one of its fields for the
 * subclasses that handle that field's file. The URL is built only from the object's class and id.
 */
package com.quickblox.internal.module.custom.query.files;

import com.quickblox.internal.module.custom.query.QueryBaseCustomObject;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * A request about the file in one field of a custom object: data/{class}/{id}/file.json.
 */
public abstract class QueryBaseFileCustomObject extends QueryBaseCustomObject {

    /**
     * Protected so that subclasses can read it. The URL below does not include it.
     */
    protected String fieldName;

    public QueryBaseFileCustomObject(QBCustomObject customObject, String fieldName) {
        super(customObject);
        this.fieldName = fieldName;
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("data", customObject.getClassName(), customObject.getCustomObjectId(), "file");
    }
}
