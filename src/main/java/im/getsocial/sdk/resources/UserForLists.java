package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as shown in lists, e.g. the origin of a notification.
 */
public class UserForLists extends Resource {
    private UserBasicForLists user;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        user = nested(UserBasicForLists.class, data, "user");
    }

    public UserBasicForLists getUser() {
        return user;
    }
}
