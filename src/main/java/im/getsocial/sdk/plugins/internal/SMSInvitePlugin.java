package im.getsocial.sdk.plugins.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.plugins.InvitePlugin;

/**
 * SMS implementation of {@link im.getsocial.sdk.plugins.InvitePlugin}
 *
 * Sends a media message when an image is given, and falls back to a plain text message otherwise.
 */
public class SMSInvitePlugin extends InvitePlugin
{
    /**
     * Set only on KitKat and newer. It is never reset, so an older value stays from an earlier
     * call.
     */
    private String defaultPackage;

    /**
     * Determines if the device supports telephony, has a default SMS app (on KitKat or greater) and {@link #isEnabled()} is true
     *
     * @return true if this plugin is ready to be used, false otherwise
     */
    @Override
    public boolean isAvailableForDevice(Context context)
    {
        // Telephony.Sms.getDefaultSmsPackage exists only from KitKat (API 19), so older devices
        // check only for the telephony feature.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return (isEnabled() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && Telephony.Sms.getDefaultSmsPackage(context) != null);
        }
        else {
            return (isEnabled() && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
        }
    }

    @Override
    public void inviteFriends(Context context, String subject, String message, Bitmap image, InviteFriendsObserver callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultPackage = Telephony.Sms.getDefaultSmsPackage(context);
        }

        // MMS if image
        if (image != null) {
            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:"));
            intent.putExtra("sms_body", message);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, message);
            intent.putExtra(Intent.EXTRA_TEXT, message); // some apps are strict about those three
            intent.putExtra(Intent.EXTRA_STREAM, Utilities.getUriForBitmap(context, image));

            intent.setType("image/*");

            // With no known default SMS app, the image intent is aimed at the stock messaging
            // compose screen.
            if (defaultPackage != null) {
                intent.setPackage(defaultPackage);
            }
            else {
                intent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            }

            // If no activity can take the image intent, the exception is swallowed and the
            // text-only path below runs instead. onClicked fires here only when the launch
            // succeeds.
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onClicked();
                }

                return;
            }
            catch (Exception e) {}
        }


        // Just text fallback
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", message);
        intent.setType("vnd.android-dir/mms-sms");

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
