/*
 * Registers a new user by posting the login, password and full name taken from the QBUser. The
 * answer is parsed as a QBUserResult. QBUsers.signUpSignInTask sends this query first and then a
 * QuerySignIn for the same user.
 */
package com.quickblox.internal.module.users.query;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

/**
 * POST users.json: creates the user with its login, password and full name.
 */
public class QuerySignUp extends Query {

    private final QBUser user;

    public QuerySignUp(QBUser user) {
        this.user = user;
    }

    @Override
    protected String getUrl() {
        return buildQueryUrl("users");
    }

    @Override
    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.POST);
    }

    @Override
    protected void setParams(RestRequest request) {
        // Each key is nested under user, e.g. user[login]. Sign-in sends flat login and password
        // keys instead.
        putValue(request.getParameters(), "user[login]", user.getLogin());
        putValue(request.getParameters(), "user[password]", user.getPassword());
        putValue(request.getParameters(), "user[full_name]", user.getFullName());
    }

    @Override
    public Class getResultClass() {
        return QBUserResult.class;
    }
}
