/*
 * Builds a GET query on the users list that finds users whose login is in a given list. setParams
 * joins the logins with commas after the prefix "string login in " into one "filter[]" entry, and
 * takes page and per_page from the optional paged builder. The response is read as a paged user
 * result, and the URL and method match the other user lookups.
 */
package com.quickblox.internal.module.users.query;

import android.text.TextUtils;

import com.quickblox.internal.core.RestMethod;
import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.request.QBPagedRequestBuilder;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.core.server.BaseService;
import com.quickblox.module.users.result.QBUserPagedResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class QueryGetUsersByLogins extends Query {

    Collection<String> usersLogins;
    /**
     * Optional paging source, read only in setParams.
     */
    QBPagedRequestBuilder requestBuilder;

    public QueryGetUsersByLogins(Collection<String> usersLogins, QBPagedRequestBuilder requestBuilder) {
        this.usersLogins = usersLogins;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Replaces the logins used by the next call to setParams. It takes a List, though the
     * constructor accepts any Collection.
     */
    public void setUsersLogins(List<String> usersLogins) {
        this.usersLogins = usersLogins;
    }

    /**
     * Joins the logins with commas, so ["ann","bob"] gives "ann,bob". Returns an empty text
     * when the collection is null or empty.
     */
    public String getUsersLoginsString() {
        String usersLoginsString = "";

        if (usersLogins != null && !usersLogins.isEmpty()) {
            usersLoginsString = TextUtils.join(",", usersLogins);
        }

        return usersLoginsString;
    }

    @Override
    protected void setParams(RestRequest r) {
        super.setParams(r);
        Map<String, Object> parameters = r.getParameters();
        // When the builder is null, no paging parameters are added.
        if (requestBuilder != null){
            putValue(parameters, "page", requestBuilder.getPage());
            putValue(parameters, "per_page", requestBuilder.getPerPage());
        }
        // With logins ["ann","bob"], the entry is "string login in ann,bob". With none, only the
        // prefix is sent.
        putValue(parameters, "filter[]", "string login in " + getUsersLoginsString());
    }

    @Override
    protected String getUrl() {
        // The same endpoint as the other user lookups, so only the filter entry tells them apart.
        return BaseService.getServiceEndpointURL() + "/" + "users" + ".json";
    }

    @Override
    public Class getResultClass() {
        return QBUserPagedResult.class;
    }

    @Override
    protected void setMethod(RestRequest r) {
        r.setMethod(RestMethod.GET);
    }

}
