package im.getsocial.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Checks the host app's manifest for what the SDK needs and logs what is missing. It changes
 * nothing.
 */
public class ConfigurationHelper {
    private static final String TAG = "Configuration";

    /**
     * Push needs the permissions below and a receiver (GetSocialGcmBroadcastObserver) for the
     * push and registration broadcasts.
     */
    public static void checkPushConfiguration(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        List<String> permissions = Collections.emptyList();
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                permissions = Arrays.asList(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package " + packageName + " not found, manifest not checked");
            return;
        }
        for (String permission : new String[] { "android.permission.INTERNET", "com.google.android.c2dm.permission.RECEIVE", "android.permission.WAKE_LOCK" }) {
            if (!permissions.contains(permission)) {
                Log.w(TAG, "Push needs the permission " + permission + " in the manifest");
            }
        }
        for (String action : new String[] { "com.google.android.c2dm.intent.RECEIVE", "com.google.android.c2dm.intent.REGISTRATION" }) {
            if (packageManager.queryBroadcastReceivers(new Intent(action).setPackage(packageName), 0).isEmpty()) {
                Log.w(TAG, "Push needs a receiver for " + action + " (im.getsocial.sdk.gcm.GetSocialGcmBroadcastObserver) in the manifest");
            }
        }
    }

    /**
     * A tapped push notification opens the app's launch activity, which must pass its intent on
     * to GetSocial.
     */
    public static void checkProxyActivityConfiguration(Context context) {
        if (context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) == null) {
            Log.w(TAG, "No launch activity in the manifest: a tapped push notification cannot open the app");
        }
    }
}
