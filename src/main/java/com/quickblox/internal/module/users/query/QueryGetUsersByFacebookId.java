/*
 * Looks up users by Facebook ID, reusing the shared users-list query and supplying only the filter
 * prefix, so IDs ["5","9"] give "string facebook_id in 5,9".
 */
package com.quickblox.internal.module.users.query;

import com.quickblox.internal.core.request.QBPagedRequestBuilder;

import java.util.Collection;

public class QueryGetUsersByFacebookId extends BaseQueryGetUsersBy {

    public QueryGetUsersByFacebookId(Collection<String> facebookUsers, QBPagedRequestBuilder requestBuilder) {
        super(facebookUsers, requestBuilder);
    }

    @Override
    protected String getFilterString() {
        return "string facebook_id in ";
    }

}
