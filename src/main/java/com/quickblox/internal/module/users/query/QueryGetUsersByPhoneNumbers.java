/*
 * Builds a GET query on the users list that finds users whose phone number is in a given list.
 * setParams joins the numbers with commas after the prefix "string phone in " into one "filter[]"
 * entry, and takes page and per_page from the optional paged builder. The response is read as a
 * paged user result, and the URL and method match the other user lookups.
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

public class QueryGetUsersByPhoneNumbers extends Query {

    Collection<String> usersPhoneNumbers;
    QBPagedRequestBuilder requestBuilder;

    public QueryGetUsersByPhoneNumbers(Collection<String> usersPhoneNumber, QBPagedRequestBuilder requestBuilder) {
        this.usersPhoneNumbers = usersPhoneNumber;
        this.requestBuilder = requestBuilder;
    }

    /**
     * Replaces the numbers used by the next call to setParams. It takes a List, though the
     * constructor accepts any Collection.
     */
    public void setUsersPhoneNumbers(List<String> usersPhoneNumber) {
        this.usersPhoneNumbers = usersPhoneNumber;
    }

    /**
     * Joins the numbers with commas, so ["111","222"] gives "111,222". It returns null rather than
     * empty text when the collection is null or empty, unlike the ID and login joins.
     */
    public String getUsersPhoneNumbersString() {
        String usersPhoneNumbersString = null;

        if (usersPhoneNumbers != null && !usersPhoneNumbers.isEmpty()) {
            usersPhoneNumbersString = TextUtils.join(",", usersPhoneNumbers);
        }

        return usersPhoneNumbersString;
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
        // With numbers ["111","222"], the entry is "string phone in 111,222".
        putValue(parameters, "filter[]", "string phone in " + getUsersPhoneNumbersString());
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
