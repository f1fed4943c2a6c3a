package im.getsocial.sdk.resources;

import android.content.Context;

import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.Resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user as seen by the signed-in user: his basic data (a UserBasic) and the relationship to him.
 */
public class Entity extends Resource {
    private EntityBasic entityBasic;
    /**
     * Kept as a local default (not following) while the server sends none.
     */
    private RelationshipStatus relationshipStatus = new RelationshipStatus();

    @Override
    protected void onUpdate(JSONObject data) throws JSONException, ParsingException {
        entityBasic = nested(UserBasic.class, data, "user");
        RelationshipStatus relationshipStatus = nested(RelationshipStatus.class, data, "relationshipStatus");
        if (relationshipStatus != null) this.relationshipStatus = relationshipStatus;
    }

    public EntityBasic getEntityBasic() {
        return entityBasic;
    }

    public RelationshipStatus getRelationshipStatus() {
        return relationshipStatus;
    }

    /**
     * Follows or unfollows this user (POST or DELETE users/{guid}/followers), see Resource.toggle.
     */
    public void toggleFollow(Context context) {
        toggle(context, "users/" + entityBasic.getGuid() + "/followers", Entity.class);
    }

    @Override
    protected boolean flip() {
        relationshipStatus.setFollowing(!relationshipStatus.isFollowing());
        return relationshipStatus.isFollowing();
    }
}
