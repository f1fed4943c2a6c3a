/*
 * Builds a GET query on the users list that finds users by numeric ID. setParams joins the IDs
 * with commas after the prefix "number id in " into one "filter[]" entry, and takes page and
 * per_page from the optional paged builder. The response is read as a paged user result, and the
 * URL and method match the other user lookups.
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

public class QueryGetUsersByIDs extends Query {

    /**
     * Holds Integers rather than Strings, and the filter prefix begins with "number" instead of
     * "string".
     */
    Collection<Integer> usersIDs;
    QBPagedRequestBuilder requestBuilder;

    public QueryGetUsersByIDs(Collection<Integer> users, QBPagedRequestBuilder requestBuilder) {
        usersIDs = users;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Replaces the IDs used by the next call to setParams. It takes a List, though the constructor
     * accepts any Collection.
     */
    public void setUserIDs(List<Integer> usersIDs) {
        this.usersIDs = usersIDs;
    }

    /**
     * Joins the IDs with commas, so [3,7] gives "3,7". Returns an empty text when the collection is
     * null or empty.
     */
    public String getUsersIDsString() {
        String usersIDsString = "";

        if (usersIDs != null && !usersIDs.isEmpty()) {
            usersIDsString = TextUtils.join(",", usersIDs);
        }

        return usersIDsString;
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
        // With IDs [3,7], the entry is "number id in 3,7". With no IDs, it is the prefix "number
        // id in " with nothing after it.
        putValue(parameters, "filter[]", "number id in " + getUsersIDsString());
    }

    @Override
    protected String getUrl() {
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
