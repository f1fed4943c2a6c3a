/*
 * Builds a horizontal bar with an icon, a label and a close mark, all sized through the Scaler. A
 * tap on the bar opens a SmartInvite for the source last given to setSource. A tap on the close
 * mark hides the bar. setStyle swaps the icon and colours, and the constructor runs it once with
 * style 1; setRemovable shows or hides the close mark.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.UI.content.SmartInvite;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.strings.Localisation;

import org.json.JSONException;

/**
 * An "Invite friends" bar that opens the invite screen for its source. Style 2 is white on a
 * coloured bar (iconInviteFriendsWhite), any other style coloured on the page
 * (iconInviteFriendsColored). A removable button has a close mark that hides it and marks the
 * user's properties with invite_button_hidden, which the profile checks before showing it.
 */
public class InviteButton extends LinearLayout {

    private PluginUtils.Source source;
    private ImageView icon;
    private TextView label;
    private TextView remove;

    public InviteButton(Context context) {
        super(context);
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only the left side is padded, because the close mark's 48-pixel touch area ends the bar
        // on the right.
        setPadding(scaler.scale(10), 0, 0, 0);

        icon = new ImageView(context);
        addView(icon, new LayoutParams(scaler.scale(24), scaler.scale(24)));

        // Width 0 with weight 1 gives the label all the width left after the 24-pixel icon and the
        // close mark, so long text cannot push the mark off the bar.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.leftMargin = scaler.scale(10);
        label = new TextView(context);
        label.setText(Localisation.getStrings().InviteFriends);
        addView(label, layoutParams);

        remove = new TextView(context);
        remove.setText("\u00d7");
        remove.setTextSize(22);
        remove.setGravity(Gravity.CENTER);
        remove.setContentDescription("Remove Invite Friends");
        // The mark stays out of the layout until setRemovable(true) is called.
        remove.setVisibility(GONE);
        // The mark has its own click listener, so it takes its own taps and closing it does not
        // also open the invite screen through the bar's listener.
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibility(GONE);
                UserSession userSession = UserSession.getInstance();
                // With no user, the bar is only hidden in this view and nothing is recorded.
                if (userSession.getUser() != null) {
                    try {
                        userSession.getUser().getEntityBasic().getProperties().put("invite_button_hidden", true);
                    } catch (JSONException e) {
                        // a constant key and value cannot fail
                    }
                }
            }
        });
        addView(remove, new LayoutParams(scaler.scale(48), LayoutParams.MATCH_PARENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The source is read at tap time, so setSource may be called after construction;
                // if it never is, SmartInvite gets null.
                GetSocial.getController().showContentView(new SmartInvite(getContext(), source));
            }
        });
        // This runs last because setStyle touches icon, label and remove, which must already
        // exist.
        setStyle(1);
    }

    public void setSource(PluginUtils.Source source) {
        this.source = source;
    }

    public void setStyle(int style) {
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        // The text style is applied before the branch, so that in style 1
        // label.getCurrentTextColor() returns the configured call-to-action colour, which the
        // close mark then copies.
        Utilities.setTextStyle(label, configuration.getTextStyle(Property.CALL_TO_ACTION));
        if (style == 2) {
            icon.setImageBitmap(configuration.getBitmap(Property.ICON_INVITE_FRIENDS_WHITE));
            label.setTextColor(Color.WHITE);
            remove.setTextColor(Color.WHITE);
            setBackgroundColor(0xff40439f);
        } else {
            icon.setImageBitmap(configuration.getBitmap(Property.ICON_INVITE_FRIENDS_COLORED));
            remove.setTextColor(label.getCurrentTextColor());
            // A value of 0 is fully transparent, so the page behind shows through the bar.
            setBackgroundColor(0);
        }
    }

    public void setRemovable(boolean removable) {
        // GONE, unlike INVISIBLE, also frees the mark's 48-pixel slot for the label.
        remove.setVisibility(removable ? VISIBLE : GONE);
    }
}
