package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invite channel configured for the game. properties is null for the built-in providers; with
 * it, PluginManager builds an intent-based plugin. title and description are localised.
 */
public class InviteProvider extends Resource {
    public String provider = "";
    public JSONObject properties;
    public JSONObject title;
    public JSONObject description;
    public String imageUrl = "";
    public int displayOrder;
    public String inviteSubject = "";
    public String inviteText = "";
    public String inviteImageUrl = "";

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        provider = string(data, "provider");
        properties = data.optJSONObject("properties");
        title = data.optJSONObject("title");
        description = data.optJSONObject("description");
        imageUrl = string(data, "imageUrl");
        displayOrder = data.optInt("displayOrder");
        inviteSubject = string(data, "inviteSubject");
        inviteText = string(data, "inviteText");
        inviteImageUrl = string(data, "inviteImageUrl");
    }
}
