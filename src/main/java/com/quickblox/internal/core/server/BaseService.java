package com.quickblox.internal.core.server;

import com.quickblox.core.QBSettings;

/**
 * The service's REST base URL and the token of the current session, sent with every request.
 */
public class BaseService {

    private static volatile String token;

    public static String getServiceEndpointURL() {
        return QBSettings.getInstance().getRestApiUrl();
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        BaseService.token = token;
    }
}
