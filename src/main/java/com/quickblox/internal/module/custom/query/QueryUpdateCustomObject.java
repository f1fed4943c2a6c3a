/*
 * Updates an existing object by PUT to {base}/data/{class}/{id}.json, since this class uses the
 * id-based URL it inherits.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.custom.request.QBCustomObjectUpdateBuilder;
import com.quickblox.module.custom.model.QBCustomObject;

/**
 * PUT data/{class}/{id}.json with the object's fields, parent id, permissions and the builder's
 * update operators.
 */
public class QueryUpdateCustomObject extends QueryBaseCreateUpdateCustomObject {

    public QueryUpdateCustomObject(QBCustomObject customObject, QBCustomObjectUpdateBuilder requestBuilder) {
        super(customObject);
        // The builder goes to the inherited setRequestBuilder, so its update operators are sent
        // with the object's fields.
        setRequestBuilder(requestBuilder);
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.PUT);
    }
}
