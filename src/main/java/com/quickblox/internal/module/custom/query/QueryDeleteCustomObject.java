/*
 * Deletes one custom object by DELETE, using the URL built by QueryBaseCustomObject.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * DELETE data/{class}/{id}.json.
 */
public class QueryDeleteCustomObject extends QueryBaseCustomObject {

    public QueryDeleteCustomObject(QBCustomObject customObject) {
        super(customObject);
    }

    /**
     * The object must carry its id for the URL to name a single object.
     */
    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    public Class getResultClass() {
        return Result.class;
    }
}
