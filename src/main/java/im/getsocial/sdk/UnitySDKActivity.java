/*
 * Unity player activity that passes its lifecycle events to UnitySDK. The SDK is called after the
 * superclass on create, resume and new intent, but before it on pause, so GetSocial pauses before
 * the player does.
 */
package im.getsocial.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnitySDKActivity extends UnityPlayerActivity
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
