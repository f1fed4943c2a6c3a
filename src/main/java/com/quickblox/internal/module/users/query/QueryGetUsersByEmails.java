/*
 * Builds a GET query on the users list that finds users whose email is in a given list. setParams
 * joins the emails with commas after the prefix "string email in " into one "filter[]" entry, and
 * takes page and per_page from the optional paged builder. The URL, method and paged result type
 * are the same as in the other user lookups in this package.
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

public class QueryGetUsersByEmails extends Query {

    Collection<String> usersEmails;
    QBPagedRequestBuilder requestBuilder;

    public QueryGetUsersByEmails(Collection<String> usersEmails, QBPagedRequestBuilder requestBuilder) {
        this.usersEmails = usersEmails;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Replaces the emails used by the next call to setParams. It takes a List, though the
     * constructor accepts any Collection.
     */
    public void setUsersEmails(List<String> usersEmails) {
        this.usersEmails = usersEmails;
    }

    /**
     * Joins the emails with commas, so ["e1","e2"] gives "e1,e2". Returns null when the collection
     * is null or empty.
     */
    public String getUsersEmailsString() {
        String usersEmailsString = null;

        if (usersEmails != null && !usersEmails.isEmpty()) {
            usersEmailsString = TextUtils.join(",", usersEmails);
        }

        return usersEmailsString;
    }

    @Override
    protected void setParams(RestRequest r) {
        super.setParams(r);
        Map<String, Object> parameters = r.getParameters();
        // Without a builder, no paging parameters are sent.
        if (requestBuilder != null) {
            putValue(parameters, "page", requestBuilder.getPage());
            putValue(parameters, "per_page", requestBuilder.getPerPage());
        }
        // With emails ["e1","e2"], the entry is "string email in e1,e2".
        putValue(parameters, "filter[]", "string email in " + getUsersEmailsString());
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
