/*
 * Lays out a rounded-square avatar and a one-line name side by side. setName sets the text
 * directly. setAvatar shows the default image, sends a GetImage operation, and uses the view's tag
 * to apply only the result of the row's latest request.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;

/**
 * A list row with an avatar and a display name. Its children are not focusable, so taps reach the
 * list.
 */
public class UserRow extends LinearLayout {

    private AvatarView avatar;
    private TextView name;
    private Bitmap defaultAvatar;

    public UserRow(Context context) {
        super(context);
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The default avatar is read once and reused both here and on every setAvatar call.
        defaultAvatar = GetSocial.getInstance().getConfiguration().getBitmap(Property.DEFAULT_AVATAR);

        // A 36-pixel square with 10-pixel margins on every side makes the row at least 56 scaled
        // pixels tall.
        LayoutParams layoutParams = new LayoutParams(scaler.scale(36), scaler.scale(36));
        layoutParams.setMargins(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        avatar = new AvatarView(context);
        avatar.setRoundSquare(true);
        avatar.setBitmap(defaultAvatar);
        addView(avatar, layoutParams);

        name = new TextView(context);
        // Names longer than one line are cut.
        name.setMaxLines(1);
        Utilities.setTextStyle(name, GetSocial.getInstance().getConfiguration().getTextStyle(Property.ENTITY_NAME));
        // Width 0 with weight 1 gives the name all the space to the right of the avatar.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    /**
     * Shows the default avatar until the image at the url arrives. Only the latest request of a
     * recycled row applies.
     */
    public void setAvatar(String url) {
        // The avatar is reset first, so a recycled row does not keep showing the previous user's
        // picture while the new one loads.
        avatar.setBitmap(defaultAvatar);
        // The image is requested at the avatar's current width and height.
        GetImage getImage = new GetImage(url, avatar.getWidth(), avatar.getHeight());
        OperationObserver operationObserver = new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Each call replaces the tag with its own observer. When an older request finishes
                // after a newer one has started, its observer no longer matches the tag and its
                // bitmap is dropped.
                if (avatar.getTag() == this) {
                    avatar.setBitmap(((GetImage) operation).bitmap);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        };
        getImage.setObserver(operationObserver);
        // The tag is set before the operation is sent, so the check in onSuccess already finds
        // this observer.
        avatar.setTag(operationObserver);
        OperationHandler.getInstance().sendOperation(getImage);
    }
}
