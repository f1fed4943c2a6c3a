package com.quickblox.core.result;

import com.quickblox.internal.core.communication.Query;

/**
 * The answer to one request: status and body as received. Successful when the status is 2xx and
 * the subclass could read the body.
 */
public class Result {

    private int statusCode;
    private String rawBody;
    private boolean success;

    /**
     * Filled by the query that ran the request; a status of 0 means no answer came.
     */
    public void init(Query query, int statusCode, String rawBody) {
        this.statusCode = statusCode;
        this.rawBody = rawBody;
        if (statusCode >= 200 && statusCode < 300) {
            try {
                parse(query, rawBody);
                success = true;
            } catch (Exception e) {
                success = false;
            }
        }
    }

    /**
     * Reads a successful body; a subclass throws when it cannot.
     */
    protected void parse(Query query, String body) throws Exception {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getRawBody() {
        return rawBody;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
