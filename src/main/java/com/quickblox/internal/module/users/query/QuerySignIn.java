/*
 * Signs an existing user in. The user's login and password go out as request parameters on a POST,
 * and the answer is parsed as a QBUserResult, so the callback receives the signed-in user.
 */
package com.quickblox.internal.module.users.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

/**
 * POST login.json: binds the user to the session.
 */
public class QuerySignIn extends Query {

    private final QBUser user;

    public QuerySignIn(QBUser user) {
        this.user = user;
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("login");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Only the login and password are sent. The user's id and full name play no part here, and
        // the keys are flat, unlike sign-up's user[...] keys.
        putValue(request.getParameters(), "login", user.getLogin());
        putValue(request.getParameters(), "password", user.getPassword());
    }

    @Override
    public Class getResultClass() {
        return QBUserResult.class;
    }
}
