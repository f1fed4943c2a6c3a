package im.getsocial.sdk.plugins.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PluginUtils
{
    /**
     * Where an invite flow started.
     */
    public enum Source
    {
        Developer, Menu, FriendList, Profile
    }

    /**
     * True when the package manager knows the package. An empty name stands for "no package
     * required" and counts as installed, so providers defined without a package stay offered.
     */
    public static boolean isPackageInstalled(String packageName, Context context)
    {
        if (packageName == null || packageName.isEmpty()) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
