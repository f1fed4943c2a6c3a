/*
 * Holds the guid, text, date and image URLs of a post or comment. Resource.update fills it through
 * onUpdate and then tells the observers, and Activity reaches it through its "activity" key.
 */
package im.getsocial.sdk.resources;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a post or comment. The date is in seconds since the epoch.
 */
public class ActivityBasic extends Resource {
    private String guid = "";
    private String text = "";
    private long date;
    private List<String> imageList = new ArrayList<String>();

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        guid = string(data, "guid");
        text = string(data, "text");
        // optLong gives 0 when "date" is absent or not a number, so a missing date reads as the
        // epoch.
        date = data.optLong("date");
        // The list is built locally and swapped in only after the loop. A JSONException from
        // getString therefore leaves the previous image list in place.
        List<String> imageList = new ArrayList<String>();
        JSONArray images = data.optJSONArray("imageList");
        // A missing "imageList" makes images null, and the null check ends the loop at once,
        // leaving the list empty.
        for (int i = 0; images != null && i < images.length(); i++) {
            imageList.add(images.getString(i));
        }
        this.imageList = imageList;
    }

    public String getGuid() {
        return guid;
    }

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }

    public boolean hasImageList() {
        return !imageList.isEmpty();
    }

    /**
     * Absolute image URLs; empty, never null.
     */
    public List<String> getImageList() {
        return imageList;
    }
}
