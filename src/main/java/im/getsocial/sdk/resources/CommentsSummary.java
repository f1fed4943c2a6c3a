/*
 * Holds an activity's comment count, shared per uri through ResourceFactory.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsSummary extends Resource {
    private int numberOfComments;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // optInt gives 0 when the key is absent or not a number.
        numberOfComments = data.optInt("numberOfComments");
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }
}
