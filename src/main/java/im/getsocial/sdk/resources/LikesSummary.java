/*
 * Holds an activity's like count. Activity.flip adjusts it locally during a like toggle.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class LikesSummary extends Resource {
    private int numberOfLikes;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        numberOfLikes = data.optInt("numberOfLikes");
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }

    /**
     * Activity.flip passes the old count plus or minus one. For example, 4 becomes 5 on a like,
     * and observers are told.
     */
    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
        notifyResourceChanged();
    }
}
