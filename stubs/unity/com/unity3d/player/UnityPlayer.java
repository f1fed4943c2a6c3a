/*
 * Stand-in for the Unity engine's UnityPlayer, so that the Unity bridge compiles and runs without
 * the engine. Only the member the SDK reads is here. Not packaged: a game's Unity export ships the
 * real class.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;
}
