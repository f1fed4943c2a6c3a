/*
 * Looks up users by Twitter ID, reusing the shared users-list query and supplying only the filter
 * prefix, so IDs ["5","9"] give "string twitter_id in 5,9".
 */
package com.quickblox.internal.module.users.query;

import com.quickblox.internal.core.request.QBPagedRequestBuilder;

import java.util.Collection;

public class QueryGetUsersByTwitterId extends BaseQueryGetUsersBy {

    public QueryGetUsersByTwitterId(Collection<String> twitterUsers, QBPagedRequestBuilder requestBuilder) {
        super(twitterUsers, requestBuilder);
    }

    @Override
    protected String getFilterString() {
        return "string twitter_id in ";
    }
}
