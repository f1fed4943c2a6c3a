/*
 * Collects update operations for a custom object as rules, one per call, in the order the methods
 * are called. Each public method records a field name, an operator keyword and a value in the
 * inherited rules list, then returns the builder so calls can be chained.
 */
package com.quickblox.internal.module.custom.request;

import com.quickblox.internal.core.request.QBLimitedRequestBuilder;

public class QBCustomObjectUpdateBuilder extends QBLimitedRequestBuilder {

    /**
     * Every public method goes through here. The rules list is inherited and is not declared in
     * this class.
     */
    private void addRule(String paramName, String rule, Object value) {
        rules.add(new QueryRule(paramName, rule, value));
    }

    public QBCustomObjectUpdateBuilder inc(String fieldName, Object amount ){
        addRule(fieldName, "inc", amount);
        return this;
    }

    public QBCustomObjectUpdateBuilder pull(String fieldName, Object item){
        addRule(fieldName, "pull", item);
        return this;
    }

    public QBCustomObjectUpdateBuilder pullWithFilter(String fieldName, String filter, Object item){
        // The field and filter are folded into the name, so pullWithFilter("tags", "gt", 5)
        // records the name "pull[tags][gt]" with operator "pull_filter" and value 5.
        String filterString = "pull["+fieldName+"]"+"["+filter+"]";
        addRule(filterString, "pull_filter", item);
        return this;
    }

    public QBCustomObjectUpdateBuilder pullAll(String fieldName, Object items){
        addRule(fieldName, "pull_all", items);
        return this;
    }

    public QBCustomObjectUpdateBuilder pop(String fieldName, Object value){
        addRule(fieldName, "pop", value);
        return this;
    }

    public QBCustomObjectUpdateBuilder push(String fieldName, Object value){
        addRule(fieldName, "push", value);
        return this;
    }
}
