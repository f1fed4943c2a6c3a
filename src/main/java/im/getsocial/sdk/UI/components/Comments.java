/*
 * Shows a count followed by a singular or plural label from Localisation, in the configured LINK
 * style.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;

/**
 * The comments count as a link, e.g. "1 comment" or "3 comments".
 */
public class Comments extends TextView {

    public Comments(Context context) {
        super(context);
        Utilities.setTextStyle(this, GetSocial.getInstance().getConfiguration().getTextStyle(Property.LINK));
    }

    public void setCommentsCount(int count) {
        // Only a count of exactly 1 takes the singular label; 0 and every other count take the
        // plural one.
        setText(count + " " + (count == 1 ? Localisation.getStrings().ViewCommentLink : Localisation.getStrings().ViewCommentsLink));
    }
}
