/*
 * Passes lifecycle events to UnitySDK for apps built on UnityPlayerNativeActivity, in the same
 * order as UnitySDKActivity: the UnitySDK call comes after the superclass in onCreate, onResume
 * and onNewIntent, and before it in onPause.
 */
package im.getsocial.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnitySDKNativeActivity extends UnityPlayerNativeActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        UnitySDK.onCreate(bundle);
    }

    @Override
    protected void onPause()
    {
        UnitySDK.onPause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UnitySDK.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        UnitySDK.onNewIntent(intent);
    }
}
