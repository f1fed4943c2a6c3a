/*
 * Base for GET queries on the users list that match one field against a list of values. A subclass
 * supplies only the filter prefix. setParams adds page and per_page from the optional builder,
 * plus one "filter[]" entry made of that prefix followed by the comma-joined values. The URL,
 * method and paged result type are shared by every subclass.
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

public abstract class BaseQueryGetUsersBy extends Query {

    Collection<String> usersIds;
    /**
     * Optional, and when it is null no page or per_page parameter is set.
     */
    QBPagedRequestBuilder requestBuilder;


    public BaseQueryGetUsersBy(Collection<String> users, QBPagedRequestBuilder requestBuilder) {
        usersIds = users;
        this.requestBuilder = requestBuilder;
    }

    public void setUsersIds(List<String> usersIds) {
        this.usersIds = usersIds;
    }

    /**
     * Joins the values with commas, so ["12","34"] gives "12,34". Returns an empty text when the
     * collection is null or empty.
     */
    public String getUsersIdsString() {
        String usersIdsString = "";

        if (usersIds != null && !usersIds.isEmpty()) {
            usersIdsString = TextUtils.join(",", usersIds);
        }

        return usersIdsString;
    }

    @Override
    protected void setParams(RestRequest r) {
        // The parent's parameters are set first, and the entries below are added to the same map
        // that getParameters returns.
        super.setParams(r);
        Map<String, Object> parameters = r.getParameters();
        if (requestBuilder != null) {
            putValue(parameters, "page", requestBuilder.getPage());
            putValue(parameters, "per_page", requestBuilder.getPerPage());
        }
        // For the Facebook subclass with values ["12","34"], the entry is "string facebook_id in
        // 12,34". An empty or null list leaves just the prefix.
        putValue(parameters, "filter[]", getFilterString() + getUsersIdsString());
    }

    /**
     * Must end with a space, because the joined values are appended directly with no separator.
     */
    protected abstract String getFilterString() ;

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
