/*
 * Holds the signed-in user's like flag for one activity. Activity.flip changes it locally while a
 * toggle request is pending.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the signed-in user likes the activity.
 */
public class LikeStatus extends Resource {
    private boolean liked;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        liked = data.optBoolean("liked");
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * Observers are told right away, so views show the new state before the server answers.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
        notifyResourceChanged();
    }
}
