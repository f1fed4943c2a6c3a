package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic profile of a user, game or developer. Strings are never null, properties never null.
 */
public class EntityBasic extends Resource {
    private String guid = "";
    private String displayName = "";
    private String avatar = "";
    private JSONObject properties = new JSONObject();

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        guid = string(data, "guid");
        displayName = string(data, "displayName");
        avatar = string(data, "avatar");
        JSONObject properties = data.optJSONObject("properties");
        this.properties = properties == null ? new JSONObject() : properties;
    }

    public String getGuid() {
        return guid;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * An absolute image URL.
     */
    public String getAvatar() {
        return avatar;
    }

    public JSONObject getProperties() {
        return properties;
    }

    /**
     * Stores a newly uploaded avatar URL and tells the observers.
     */
    public void setAvatar(String avatar) {
        this.avatar = avatar == null ? "" : avatar;
        notifyResourceChanged();
    }
}
