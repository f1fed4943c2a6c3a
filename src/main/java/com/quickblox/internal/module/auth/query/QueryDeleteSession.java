/*
 * Ends the session on the server and clears the stored token, so later requests carry no QB-Token
 * header.
 */
package com.quickblox.internal.module.auth.query;

import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.core.server.BaseService;

/**
 * DELETE session.json; the token is dropped whatever the answer.
 */
public class QueryDeleteSession extends Query {

    @Override
    protected String getUrl() {
        return buildQueryUrl("session");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    public Class getResultClass() {
        return Result.class;
    }

    @Override
    protected void onResult(Result result) {
        // This runs even on an error status or no answer (status 0), so the local token is dropped
        // in every case.
        BaseService.setToken(null);
    }
}
