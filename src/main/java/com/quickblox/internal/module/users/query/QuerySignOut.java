/*
 * Signs the current user out with a DELETE on the login path that adds no parameters of its own.
 * The answer is read as a plain Result, so the callback learns only whether it succeeded.
 */
package com.quickblox.internal.module.users.query;

import com.quickblox.core.result.Result;
import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.rest.RestRequest;

/**
 * DELETE login.json: unbinds the user from the session.
 */
public class QuerySignOut extends Query {

    @Override
    protected String getUrl() {
        return buildQueryUrl("login");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.DELETE);
    }

    @Override
    public Class getResultClass() {
        return Result.class;
    }
}
