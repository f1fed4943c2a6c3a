/*
 * Holds the rules and paging of a custom-object query; QueryGetCustomObjects turns them into
 * request parameters.
 */
package com.quickblox.internal.core.request;

import com.quickblox.internal.core.helper.GenericQueryRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules of a request, with an optional limit and skip (sent as "limit" and "skip").
 */
public class QBLimitedRequestBuilder {

    protected List<GenericQueryRule> rules = new ArrayList<GenericQueryRule>();
    /**
     * Limit and skip stay null until set, so putValue leaves them out of the request; the int
     * setters cannot set them back to null.
     */
    private Integer pagesLimit;
    private Integer pagesSkip;

    /**
     * Returns the live list, so rules are added to it directly.
     */
    public List<GenericQueryRule> getRules() {
        return rules;
    }

    public void setPagesLimit(int pagesLimit) {
        this.pagesLimit = pagesLimit;
    }

    public Integer getPagesLimit() {
        return pagesLimit;
    }

    public void setPagesSkip(int pagesSkip) {
        this.pagesSkip = pagesSkip;
    }

    public Integer getPagesSkip() {
        return pagesSkip;
    }
}
