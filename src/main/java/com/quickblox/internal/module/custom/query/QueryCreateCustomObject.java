/*
 * Sends a new custom object by POST to its class URL; the parameters come from the superclass.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * POST data/{class}.json with the object's fields, parent id and permissions.
 */
public class QueryCreateCustomObject extends QueryBaseCreateUpdateCustomObject {

    public QueryCreateCustomObject(QBCustomObject customObject) {
        super(customObject);
    }

    /**
     * Always uses the class URL and ignores any id the object already has.
     */
    @Override
    protected String getUrl() {
        return buildQueryUrl("data", customObject.getClassName());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }
}
