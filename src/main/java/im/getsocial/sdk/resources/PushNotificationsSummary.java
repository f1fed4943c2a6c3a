/*
 * Holds the game's push setting and the sender id used for registration.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the game sends push notifications, and the sender id to register with.
 */
public class PushNotificationsSummary extends Resource {
    private boolean enabled;
    private String senderId = "";

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // A missing "enabled" gives false, so push stays off unless the server turns it on. A
        // missing senderId becomes "".
        enabled = data.optBoolean("enabled");
        senderId = string(data, "senderId");
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSenderId() {
        return senderId;
    }
}
