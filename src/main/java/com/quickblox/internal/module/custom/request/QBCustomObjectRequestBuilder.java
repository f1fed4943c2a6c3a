package com.quickblox.internal.module.custom.request;

import com.quickblox.internal.core.request.QBLimitedRequestBuilder;

/**
 * Conditions of a custom object search, ANDed by the service, and its order.
 */
public class QBCustomObjectRequestBuilder extends QBLimitedRequestBuilder {

    private QBCustomObjectRequestBuilder addRule(String paramName, String rule, Object value) {
        rules.add(new QueryRule(paramName, rule, value));
        return this;
    }

    public QBCustomObjectRequestBuilder eq(String fieldName, Object value) {
        return addRule(fieldName, "", value);
    }

    /**
     * The field (or one item of an array field) is one of the values.
     */
    public QBCustomObjectRequestBuilder in(String fieldName, Object... values) {
        return addRule(fieldName, "in", values);
    }

    /**
     * The field is one of the values; a null value matches a field that is null or unset.
     */
    public QBCustomObjectRequestBuilder or(String fieldName, Object... values) {
        return addRule(fieldName, "or", values);
    }

    public QBCustomObjectRequestBuilder sortDesc(String fieldName) {
        return addRule("sort_desc", "", fieldName);
    }
}
