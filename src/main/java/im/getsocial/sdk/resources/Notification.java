/*
 * Holds a notification's basic data, its originating user and its subject. Each of these is the
 * shared instance that ResourceFactory keeps for its uri.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification for the signed-in user. The subject is an Activity, or for a users/ uri (follow
 * notifications) the follower's UserForLists.
 */
public class Notification extends Resource {
    private NotificationBasic notificationBasic;
    private UserForLists origin;
    private Resource subject;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        // nested returns null when the key is absent, so any of the three getters may return null.
        notificationBasic = nested(NotificationBasic.class, data, "notification");
        origin = nested(UserForLists.class, data, "origin");
        JSONObject subject = data.optJSONObject("subject");
        // The subject's type is chosen by its uri. "users/abc" gives a UserForLists, while any
        // other uri gives an Activity. A missing subject takes the Activity branch, and nested
        // then yields null.
        if (subject != null && subject.optString("uri").startsWith("users/")) {
            this.subject = nested(UserForLists.class, data, "subject");
        } else {
            this.subject = nested(Activity.class, data, "subject");
        }
    }

    public NotificationBasic getNotificationBasic() {
        return notificationBasic;
    }

    public UserForLists getOrigin() {
        return origin;
    }

    public Resource getSubject() {
        return subject;
    }
}
