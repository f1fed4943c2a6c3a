/*
 * Backs a list with the given users factory and reads it afresh on each getCount and getView. Each
 * Row is reused: bind detaches it from the RelationshipStatus it was watching, resets the avatar,
 * follow and mark, and then fills it from the new entity. The follow icon is driven by a
 * ResourceChangedObserver on the entity's RelationshipStatus, so it tracks status changes such as
 * those after toggleFollow. The setters for the follow toggle, selection and disabled set take
 * effect on rows bound after they are called.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.resources.RelationshipStatus;

/**
 * Rows of users read live from the given list: avatar, name, a follow toggle (not for oneself)
 * and, once a selection is set, a mark for picked, unpicked or locked users. Entries may be null;
 * they give an empty row.
 */
public class UserAdapter extends BaseAdapter {

    private Context context;
    private ResourceFactory<Entity> users;
    /**
     * While null no marks are shown. Membership is checked with has at each bind.
     */
    private ResourceFactory<Entity> selected;
    /**
     * Only consulted when selected is set, and it takes precedence over it.
     */
    private ResourceFactory<Entity> disabled;
    /**
     * When false, rows bound afterwards show no follow toggle.
     */
    private boolean enableToggleFollow = true;

    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    private Utilities.Scaler scaler;
    private Bitmap defaultAvatar = configuration.getBitmap("defaultAvatar");
    private Bitmap followIcon = configuration.getBitmap("followIcon");
    private Bitmap followedIcon = configuration.getBitmap("followedIcon");
    private Bitmap checkedIcon = configuration.getBitmap("addParticipantChecked");
    private Bitmap uncheckedIcon = configuration.getBitmap("addParticipantUnchecked");
    private Bitmap disabledIcon = configuration.getBitmap("addParticipantDisabled");

    public UserAdapter(Context context, ResourceFactory<Entity> users) {
        this.context = context;
        this.users = users;
        scaler = new Utilities.Scaler(context);
    }

    public void setEnableToggleFollow(boolean enableToggleFollow) {
        this.enableToggleFollow = enableToggleFollow;
    }

    public void setSelected(ResourceFactory<Entity> selected) {
        this.selected = selected;
    }

    public void setDisabled(ResourceFactory<Entity> disabled) {
        this.disabled = disabled;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Entity getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = (Row) convertView;
        if (row == null) {
            row = new Row();
        }
        // Same alternation as elsewhere: position 0 gets "listItemOdd".
        row.setBackgroundColor(configuration.getColor(position % 2 == 0 ? "listItemOdd" : "listItemEven"));
        row.bind(users.get(position));
        return row;
    }

    private class Row extends LinearLayout {
        private AvatarView avatar;
        private TextView name;
        private ImageView follow;
        private ImageView mark;
        /**
         * The status this row is currently observing, or null when it observes none.
         */
        private RelationshipStatus relationshipStatus;

        /**
         * A single observer per row, moved from one status to the next in bind.
         */
        private ResourceChangedObserver relationshipStatusChangedObserver = new ResourceChangedObserver(true) {
            @Override
            protected void onResourceChanged() {
                // A change posted before the row was rebound reads the status it shows now.
                if (relationshipStatus != null) {
                    follow.setImageBitmap(relationshipStatus.isFollowing() ? followedIcon : followIcon);
                }
            }
        };

        Row() {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);

            LayoutParams params = new LayoutParams(scaler.scale(36), scaler.scale(36));
            params.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
            avatar = new AvatarView(context);
            avatar.setLayoutParams(params);
            avatar.setRoundSquare(true);
            addView(avatar);

            name = new TextView(context);
            // Weight 1 gives the name the width left between the avatar and the icons, and it is
            // kept to one line.
            name.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            name.setSingleLine(true);
            Utilities.setTextStyle(name, configuration.getTextStyle("entity"));
            addView(name);

            follow = new ImageView(context);
            follow.setLayoutParams(icon());
            addView(follow);

            mark = new ImageView(context);
            mark.setLayoutParams(icon());
            addView(mark);
        }

        /**
         * Both the follow icon and the mark use 32-unit squares with a right margin.
         */
        private LayoutParams icon() {
            LayoutParams params = new LayoutParams(scaler.scale(32), scaler.scale(32));
            params.rightMargin = scaler.scale(10);
            return params;
        }

        void bind(final Entity entity) {
            // Detaching first stops status changes of the row's previous user from updating this
            // row.
            if (relationshipStatus != null) {
                relationshipStatus.removeResourceChangedObserver(relationshipStatusChangedObserver);
                relationshipStatus = null;
            }
            avatar.setBitmap(defaultAvatar);
            // A cleared tag makes an avatar still loading for the previous user fail its check.
            avatar.setTag(null);
            // Both icons start hidden and are shown below only when they apply.
            follow.setVisibility(GONE);
            mark.setVisibility(GONE);
            // A null entry gets an empty name and the default avatar, with no icons.
            if (entity == null) {
                name.setText("");
                return;
            }

            name.setText(entity.getEntityBasic().getDisplayName());
            loadAvatar(entity.getEntityBasic().getAvatar());

            Session session = Session.getInstance();
            // Self only when a USER session entity exists and its guid equals this entity's; with
            // no signed-in user, nobody counts as self.
            boolean self = session.has(Session.Entity.Type.USER) && session.get(Session.Entity.Type.USER).getGuid().equals(entity.getEntityBasic().getGuid());
            if (enableToggleFollow && !self) {
                relationshipStatus = entity.getRelationshipStatus();
                relationshipStatus.addResourceChangedObserver(relationshipStatusChangedObserver);
                // Fires the observer at once so the icon matches the current status before any
                // change arrives.
                relationshipStatusChangedObserver.callOnResourceChanged();
                follow.setVisibility(VISIBLE);
                // The listener is replaced on each bind, so a tap toggles the entity the row shows
                // now.
                follow.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entity.toggleFollow(context);
                    }
                });
            }

            if (selected != null) {
                // Order of precedence: disabled, then selected, then unselected. Example: a user
                // in both disabled and selected shows disabledIcon.
                mark.setImageBitmap(disabled != null && disabled.has(entity) ? disabledIcon : selected.has(entity) ? checkedIcon : uncheckedIcon);
                mark.setVisibility(VISIBLE);
            }
        }

        /**
         * The observer set as tag marks the newest request; an image arriving after a rebind is
         * dropped.
         */
        private void loadAvatar(String url) {
            // Requested at the scaled 36 size of the avatar view.
            final GetImage getImage = new GetImage(url, scaler.scale(36), scaler.scale(36));
            OperationObserver observer = new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    if (avatar.getTag() == this) {
                        avatar.setBitmap(getImage.bitmap);
                    }
                }

                @Override
                protected void onFailure(OperationBase operation) {
                }
            };
            getImage.setObserver(observer);
            avatar.setTag(observer);
            // Sent through the OperationHandler singleton, as the adapter has no ContentView of
            // its own.
            OperationHandler.getInstance().sendOperation(getImage);
        }
    }
}
