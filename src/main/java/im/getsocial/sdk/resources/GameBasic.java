/*
 * Extends the basic entity profile with a game's invite settings and the SDK-disabled flag.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic info of a game. Invite subject and text are localised: language code to text.
 */
public class GameBasic extends EntityBasic {
    private String inviteImage = "";
    private JSONObject inviteSubject;
    private JSONObject inviteText;
    private String inviteUrl = "";
    private boolean sdkDisabled;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // The superclass runs first, so guid, displayName, avatar and properties are filled the
        // same way as for users.
        super.onUpdate(data);
        inviteImage = string(data, "inviteImage");
        // Unlike the string fields, the localised objects stay null when absent.
        // Localisation.getLocalisedString turns null into "".
        inviteSubject = data.optJSONObject("inviteSubject");
        inviteText = data.optJSONObject("inviteText");
        inviteUrl = string(data, "inviteUrl");
        // optBoolean gives false when absent, so the SDK counts as enabled unless the server says
        // otherwise.
        sdkDisabled = data.optBoolean("sdkDisabled");
    }

    /**
     * May be "".
     */
    public String getInviteImage() {
        return inviteImage;
    }

    public JSONObject getInviteSubject() {
        return inviteSubject;
    }

    public JSONObject getInviteText() {
        return inviteText;
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public boolean isSdkDisabled() {
        return sdkDisabled;
    }
}
