package com.quickblox.internal.module.custom.request;

import com.quickblox.internal.core.helper.GenericQueryRule;
import com.quickblox.internal.core.helper.ToStringHelper;

import java.util.Arrays;
import java.util.Collection;

/**
 * One condition or update operator on a field: parameter name, rule ("" for plain equality) and
 * value.
 */
public class QueryRule implements GenericQueryRule {

    private final String paramName;
    private final String rule;
    private final Object value;

    public QueryRule(String paramName, String rule, Object value) {
        this.paramName = paramName;
        this.rule = rule;
        this.value = value;
    }

    /**
     * "name" for a plain rule, else "name[rule]", e.g. "participants[in]".
     */
    public String getRuleAsRequestParamGetQuery() {
        return rule.length() == 0 ? paramName : paramName + "[" + rule + "]";
    }

    /**
     * "rule[name]", e.g. "inc[count]"; a pull_filter rule's name is already the whole key.
     */
    public String getRulesAsRequestParamUpdateQuery() {
        return "pull_filter".equals(rule) ? paramName : rule + "[" + paramName + "]";
    }

    /**
     * Collections and arrays joined by commas; null as "null".
     */
    public String getRuleAsRequestValue() {
        if (value instanceof Collection) {
            return ToStringHelper.toString((Collection<?>) value, ",");
        }
        if (value instanceof Object[]) {
            return ToStringHelper.toString(Arrays.asList((Object[]) value), ",");
        }
        return String.valueOf(value);
    }
}
