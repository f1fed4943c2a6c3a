/*
 * Keeps the chat service's app id, auth key, secret and conversation filter. Each update replaces
 * all four from the data object.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's chat service credentials and conversation filter.
 */
public class ChatSummary extends Resource {
    private String quickBloxAppId = "";
    private String quickBloxAppAuthKey = "";
    private String quickBloxAppSecret = "";
    private String quickBloxFilter = "";

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // string() turns an absent key or JSON null into "". A later update without a key
        // therefore clears the value instead of keeping the old one.
        quickBloxAppId = string(data, "quickBloxAppId");
        quickBloxAppAuthKey = string(data, "quickBloxAppAuthKey");
        quickBloxAppSecret = string(data, "quickBloxAppSecret");
        quickBloxFilter = string(data, "quickBloxFilter");
    }

    /**
     * True when app id, auth key and secret are all set.
     */
    public boolean hasCredentials() {
        // The filter is not checked, so credentials count as set even when quickBloxFilter is "".
        // If only the secret is missing, the result is false.
        return !quickBloxAppId.isEmpty() && !quickBloxAppAuthKey.isEmpty() && !quickBloxAppSecret.isEmpty();
    }

    public String getQuickBloxAppId() {
        return quickBloxAppId;
    }

    public String getQuickBloxAppAuthKey() {
        return quickBloxAppAuthKey;
    }

    public String getQuickBloxAppSecret() {
        return quickBloxAppSecret;
    }

    /**
     * May be "".
     */
    public String getQuickBloxFilter() {
        return quickBloxFilter;
    }
}
