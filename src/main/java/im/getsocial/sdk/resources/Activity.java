package im.getsocial.sdk.resources;

import android.content.Context;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post, or a comment (an activity whose target is another activity; comments have no comments
 * summary). The owner is a UserBasicForLists or, for a games/ uri, a GameBasic.
 */
public class Activity extends Resource {
    private ActivityBasic activityBasic;
    private Resource owner;
    private LikesSummary likesSummary;
    private LikeStatus likeStatus;
    private CommentsSummary commentsSummary;

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        activityBasic = nested(ActivityBasic.class, data, "activity");
        JSONObject owner = data.optJSONObject("owner");
        if (owner != null && owner.optString("uri").startsWith("games/")) {
            this.owner = nested(GameBasic.class, data, "owner");
        } else {
            this.owner = nested(UserBasicForLists.class, data, "owner");
        }
        likesSummary = nested(LikesSummary.class, data, "likesSummary");
        likeStatus = nested(LikeStatus.class, data, "likeStatus");
        commentsSummary = nested(CommentsSummary.class, data, "commentsSummary");
    }

    public ActivityBasic getActivityBasic() {
        return activityBasic;
    }

    public Resource getOwner() {
        return owner;
    }

    public LikesSummary getLikesSummary() {
        return likesSummary;
    }

    public LikeStatus getLikeStatus() {
        return likeStatus;
    }

    /**
     * Null for comments.
     */
    public CommentsSummary getCommentsSummary() {
        return commentsSummary;
    }

    /**
     * Likes or unlikes the activity (POST or DELETE activities/{guid}/likes), see Resource.toggle.
     */
    public void toggleLike(Context context) {
        toggle(context, "activities/" + activityBasic.getGuid() + "/likes", Activity.class);
    }

    @Override
    protected boolean flip() {
        boolean liked = !likeStatus.isLiked();
        likeStatus.setLiked(liked);
        likesSummary.setNumberOfLikes(likesSummary.getNumberOfLikes() + (liked ? 1 : -1));
        return liked;
    }
}
