/*
 * Deletes several objects of one class in a single DELETE request, with the ids joined by commas
 * in one path segment.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.core.rest.RestRequest;

/**
 * DELETE data/{class}/{id1},{id2}.json.
 */
public class QueryDeleteCustomObjects extends Query {

    private final String className;
    private final StringifyArrayList<String> ids;

    public QueryDeleteCustomObjects(String className, StringifyArrayList<String> ids) {
        this.className = className;
        this.ids = ids;
    }

    @Override
    protected String getUrl() {
        // For class Note with ids ["a1","b2"], the URL is {base}/data/Note/a1,b2.json. The ids are
        // not URL-encoded, and an empty list gives {base}/data/Note/.json.
        return buildQueryUrl("data", className, ids.getItemsAsString());
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    /**
     * A plain Result: any 2xx status counts as success, and the body is not read.
     */
    @Override
    public Class getResultClass() {
        return Result.class;
    }
}
