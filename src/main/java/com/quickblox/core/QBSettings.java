package com.quickblox.core;

/**
 * Application credentials and the service's addresses. The addresses come from the system
 * properties quickblox.api, quickblox.chat.host, quickblox.chat.port and quickblox.chat.domain;
 * the defaults are on this machine. The MUC domain is "muc." + the chat domain.
 */
public class QBSettings {

    private static final QBSettings instance = new QBSettings();

    private String applicationId;
    private String authorizationKey;
    private String authorizationSecret;

    public static QBSettings getInstance() {
        return instance;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getAuthorizationKey() {
        return authorizationKey;
    }

    public void setAuthorizationKey(String authorizationKey) {
        this.authorizationKey = authorizationKey;
    }

    public String getAuthorizationSecret() {
        return authorizationSecret;
    }

    public void setAuthorizationSecret(String authorizationSecret) {
        this.authorizationSecret = authorizationSecret;
    }

    /**
     * REST base URL, without a trailing slash.
     */
    public String getRestApiUrl() {
        return System.getProperty("quickblox.api", "http://127.0.0.1:8081").replaceAll("/+$", "");
    }

    public String getChatHost() {
        return System.getProperty("quickblox.chat.host", "127.0.0.1");
    }

    public int getChatPort() {
        return Integer.parseInt(System.getProperty("quickblox.chat.port", "5222"));
    }

    public String getChatDomain() {
        return System.getProperty("quickblox.chat.domain", "localhost");
    }

    public String getMucDomain() {
        return "muc." + getChatDomain();
    }
}
