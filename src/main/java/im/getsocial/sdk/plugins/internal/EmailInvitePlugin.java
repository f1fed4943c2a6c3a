package im.getsocial.sdk.plugins.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.plugins.InvitePlugin;

/**
 * E-mail implementation of {@link im.getsocial.sdk.plugins.InvitePlugin}
 *
 * Sends the subject and text, and the image as an attachment when one is given, through the
 * e-mail app the player picks.
 */
public class EmailInvitePlugin extends InvitePlugin
{
    /**
     * Determines if an app can send e-mail (handles a mailto: send) and {@link #isEnabled()} is true
     *
     * @return true if this plugin is ready to be used, false otherwise
     */
    @Override
    public boolean isAvailableForDevice(Context context)
    {
        return isEnabled() && new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).resolveActivity(context.getPackageManager()) != null;
    }

    @Override
    public void inviteFriends(Context context, String subject, String text, Bitmap image, InviteFriendsObserver callback)
    {
        Intent intent;
        if (image != null) {
            // An attachment needs ACTION_SEND; the e-mail type keeps the choice to e-mail apps.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, Utilities.getUriForBitmap(context, image));
        }
        else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            context.startActivity(Intent.createChooser(intent, getTitle()));
            if (callback != null) {
                callback.onClicked();
            }
        }
        catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
        }
    }
}
