/*
 * Parses one user from the body's user key with a plain Gson. The query is not used.
 */
package com.quickblox.module.users.result;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.module.users.model.QBUser;

/**
 * One user, from {"user":{...}}.
 */
public class QBUserResult extends Result {

    private QBUser user;

    @Override
    protected void parse(Query query, String body) {
        // A body without a user key gives a null user rather than an error.
        user = new Gson().fromJson(JsonParser.parseString(body).getAsJsonObject().get("user"), QBUser.class);
    }

    public QBUser getUser() {
        return user;
    }
}
