/*
 * Formats a like count with a localised word and keeps the number for callers to read back.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.strings.Localisation;

/**
 * The likes count as a link, e.g. "1 like" or "3 likes".
 */
public class Likes extends TextView {

    /**
     * The number is kept so getNumberOfLikes can return it without parsing the text.
     */
    private int numberOfLikes;

    public Likes(Context context) {
        super(context);
        Utilities.setTextStyle(this, GetSocial.getInstance().getConfiguration().getTextStyle(Property.LINK));
    }

    public void setNumberOfLikes(int numberOfLikes) {
        this.numberOfLikes = numberOfLikes;
        // Only exactly 1 takes the singular word; 0 gives "0 " followed by the plural link text,
        // as 5 does.
        setText(numberOfLikes + " " + (numberOfLikes == 1 ? Localisation.getStrings().ViewLikeLink : Localisation.getStrings().ViewLikesLink));
    }

    public int getNumberOfLikes() {
        return numberOfLikes;
    }
}
