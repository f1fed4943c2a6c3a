/*
 * Parses a page of users. Each element of items wraps its user under a user key, which is
 * unwrapped and turned into a QBUser by a plain Gson, then appended in order.
 */
package com.quickblox.module.users.result;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;

/**
 * One page of users, from {"items":[{"user":{...}},...]}.
 */
public class QBUserPagedResult extends Result {

    private final ArrayList<QBUser> users = new ArrayList<QBUser>();

    @Override
    protected void parse(Query query, String body) {
        Gson gson = new Gson();
        // Missing items throws a NullPointerException. An element without a user key adds null to
        // the list.
        for (JsonElement item : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("items")) {
            users.add(gson.fromJson(item.getAsJsonObject().get("user"), QBUser.class));
        }
    }

    public ArrayList<QBUser> getUsers() {
        return users;
    }
}
