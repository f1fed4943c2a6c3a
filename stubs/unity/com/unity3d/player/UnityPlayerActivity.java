/*
 * Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity whose onCreate sets
 * UnityPlayer.currentActivity, as the engine does. Not packaged: a game's Unity export ships the
 * real class.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		UnityPlayer.currentActivity = this;
	}
}
