package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the signed-in user follows this user (false without one, and for oneself).
 */
public class RelationshipStatus extends Resource {
    private boolean following;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        following = data.optBoolean("following");
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
        notifyResourceChanged();
    }
}
