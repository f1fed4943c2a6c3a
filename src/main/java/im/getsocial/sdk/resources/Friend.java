/*
 * Holds a provider friend's provider name, provider user id, display name and avatar. Each update
 * overwrites all four.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend of the signed-in user on a provider, known by the provider's user id.
 */
public class Friend extends Resource {
    private String provider = "";
    private String userProviderId = "";
    private String displayName = "";
    private String avatar = "";

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // Each field becomes "" when its key is absent or JSON null, so the getters never return
        // null.
        provider = string(data, "provider");
        userProviderId = string(data, "userProviderId");
        displayName = string(data, "displayName");
        avatar = string(data, "avatar");
    }

    public String getProvider() {
        return provider;
    }

    public String getUserProviderId() {
        return userProviderId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatar() {
        return avatar;
    }
}
