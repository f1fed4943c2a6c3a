/*
 * Lists objects of one class by GET. Without a builder no parameters are sent. With a builder,
 * each rule and then the limit and skip become query-string parameters, and the answer is read as
 * a QBCustomObjectLimitedResult.
 */
package com.quickblox.internal.module.custom.query;

import com.quickblox.internal.core.communication.Query;
import com.quickblox.internal.core.helper.GenericQueryRule;
import com.quickblox.internal.core.rest.RestRequest;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.internal.module.custom.request.QueryRule;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import java.util.Map;

/**
 * GET data/{class}.json with the builder's rules, then its limit and skip.
 */
public class QueryGetCustomObjects extends Query {

    protected String className;
    private QBCustomObjectRequestBuilder requestBuilder;

    public QueryGetCustomObjects(String className) {
        this.className = className;
    }

    public QueryGetCustomObjects(String className, QBCustomObjectRequestBuilder requestBuilder) {
        this(className);
        this.requestBuilder = requestBuilder;
    }

    public String getClassName() {
        return className;
    }

    /**
     * This override is public, although Query declares getUrl protected.
     */
    @Override
    public String getUrl() {
        return buildQueryUrl("data", className);
    }

    @Override
    protected void setParams(RestRequest request) {
        if (requestBuilder == null) {
            return;
        }
        Map<String, Object> parameters = request.getParameters();
        // Each rule must be a QueryRule, or the cast throws. Two rules with the same parameter
        // name keep the later value, in the first rule's position.
        for (GenericQueryRule rule : requestBuilder.getRules()) {
            QueryRule queryRule = (QueryRule) rule;
            parameters.put(queryRule.getRuleAsRequestParamGetQuery(), queryRule.getRuleAsRequestValue());
        }
        // The limit and skip come after the rules, so they overwrite any rule that used the same
        // name. For example, a limit of 10 and a skip of 20 add "limit=10&skip=20" at the end.
        putValue(parameters, "limit", requestBuilder.getPagesLimit());
        putValue(parameters, "skip", requestBuilder.getPagesSkip());
    }

    @Override
    public Class getResultClass() {
        return QBCustomObjectLimitedResult.class;
    }
}
