package im.getsocial.sdk.plugins;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One invite channel. The subject, text and image URL are the provider's own texts from the
 * backend; null or empty means the game's defaults are used.
 */
public abstract class InvitePlugin extends Plugin
{
    private String inviteSubject;
    private String inviteText;
    private String inviteImageUrl;

    /**
     * Opens the channel prefilled with subject, text and the image (which may be null), then calls
     * {@link InviteFriendsObserver#onClicked()}, or {@link InviteFriendsObserver#onError(Exception)}
     * if it cannot be opened. The callback may be null.
     */
    public abstract void inviteFriends(Context context, String subject, String text, Bitmap image, InviteFriendsObserver callback);

    public String getInviteSubject()
    {
        return inviteSubject;
    }

    public void setInviteSubject(String inviteSubject)
    {
        this.inviteSubject = inviteSubject;
    }

    public String getInviteText()
    {
        return inviteText;
    }

    public void setInviteText(String inviteText)
    {
        this.inviteText = inviteText;
    }

    public String getInviteImageUrl()
    {
        return inviteImageUrl;
    }

    public void setInviteImageUrl(String inviteImageUrl)
    {
        this.inviteImageUrl = inviteImageUrl;
    }

    public interface InviteFriendsObserver
    {
        /**
         * The channel was opened.
         */
        void onClicked();

        void onError(Exception e);

        /**
         * The channel reports how many friends were invited.
         */
        void onComplete(int numberOfInvitedFriends);
    }
}
