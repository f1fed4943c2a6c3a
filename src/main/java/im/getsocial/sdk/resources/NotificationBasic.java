/*
 * Holds a notification's guid, type, status string and creation date.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Type (comment, like, like_comment, follow), read status ("0" unread, "1" read) and creation
 * date in seconds.
 */
public class NotificationBasic extends Resource {
    private String guid = "";
    private String type = "";
    private String status = "";
    private long created_date;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        guid = string(data, "guid");
        type = string(data, "type");
        status = string(data, "status");
        // optLong gives 0 when "created_date" is absent.
        created_date = data.optLong("created_date");
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public long getCreated_date() {
        return created_date;
    }

    /**
     * Only the exact string "1" counts as read. "0", "" or any other value reads as unread.
     */
    public boolean isRead() {
        return "1".equals(status);
    }

    public String getStatus() {
        return status;
    }

    /**
     * A null status is stored as "", and isRead then returns false. Observers are told so views
     * can refresh the read state.
     */
    public void setStatus(String status) {
        this.status = status == null ? "" : status;
        notifyResourceChanged();
    }
}
