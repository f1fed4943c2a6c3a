/*
 * Adds a user's invite URL and follower counts to the common entity profile.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic profile of a user: the EntityBasic of a user Entity.
 */
public class UserBasic extends EntityBasic {
    private String inviteUrl = "";
    private int numberOfFollowers;
    private int numberOfFollowing;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // The superclass runs first and fills guid, displayName, avatar and properties.
        super.onUpdate(data);
        inviteUrl = string(data, "inviteUrl");
        // optInt gives 0 when a count is absent.
        numberOfFollowers = data.optInt("numberOfFollowers");
        numberOfFollowing = data.optInt("numberOfFollowing");
    }

    public String getInviteUrl() {
        return inviteUrl;
    }

    public int getNumberOfFollowers() {
        return numberOfFollowers;
    }

    public int getNumberOfFollowing() {
        return numberOfFollowing;
    }
}
