package com.quickblox.internal.core.request;

/**
 * Page number (from 1) and page size of a request.
 */
public class QBPagedRequestBuilder {

    private final int perPage;
    private final int page;

    public QBPagedRequestBuilder(int perPage, int page) {
        this.perPage = perPage;
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }
}
