/*
 * Bridges Unity scripts to the GetSocial SDK through one shared UnitySDK singleton. Activity
 * lifecycle events arrive through the static onCreate, onPause, onResume and onNewIntent methods,
 * which delegate to the instance. onCreate has to run first, because it creates the GetSocial
 * instance that later calls use. Most work is posted to a main-thread Handler, so calls made from
 * Unity's thread return at once. Plugins supplied from Unity are wrapped so that their interactive
 * calls also run on the main thread.
 */
package im.getsocial.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.InvitePlugin;

import java.util.Map;

public class UnitySDK
{
	/**
	 * Unity-side counterpart of AuthPlugin; registerAuthPlugin wraps an implementation and posts
	 * its verify and clear calls to the main thread.
	 */
	public interface UnityAuthPlugin
	{
		void verifyIdentity(Context context, AuthPlugin.VerifyIdentityObserver callback, boolean allowInteractivity);

		void clearIdentity(Context context, AuthPlugin.ClearIdentityObserver callback);

		boolean isAvailableForDevice(Context context);
	}

	public interface UnityInvitePlugin
	{
		void inviteFriends(Context context, String message, String shareURL, Bitmap image, InvitePlugin.InviteFriendsObserver callback);

		boolean isAvailableForDevice(Context context);
	}

	/**
	 * Receives the screenshot as a byte array, which setOnTakeScreenshotListener turns into a
	 * Bitmap through Utilities.getBitmapFromBlob.
	 */
	public interface OnScreenshotTakenListenerUnity
	{
		void onScreenshotTaken(byte[] screenshot);
	}

	public interface OnTakeScreenshotListenerUnity
	{
		void onTakescreenshot(OnScreenshotTakenListenerUnity listener);
	}

	static String TAG = "GetSocial";
	/**
	 * Created eagerly when the class loads, so getInstance always returns this same object.
	 */
	private static UnitySDK instance = new UnitySDK();
	/**
	 * Set on the main thread by the task that authenticateGame posts; while it is still false,
	 * each authenticateGame call posts that task.
	 */
	public boolean isAuthenticated;
	/**
	 * Bound to the main looper, so posted runnables run on Android's UI thread whatever thread
	 * posted them.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onCreate runs; the lifecycle tasks check for null, but the other methods use it
	 * directly.
	 */
	private GetSocial getSocialInstance;

	public static UnitySDK getInstance()
	{
		Log.i(TAG, "UnitySDK.getInstance");
		return instance;
	}

	public static void main(String[] args)
	{
	}

	public static void onCreate(Bundle bundle) {
		getInstance()._onCreate(bundle);
	}

	public static void onPause() {
		getInstance()._onPause();
	}

	public static void onResume() {
		getInstance()._onResume();
	}

	public static void onNewIntent(Intent intent) {
		getInstance()._onNewIntent(intent);
	}

	public UnitySDK()
	{
		Log.i(TAG, "Unity SDK constructor called");
	}

	/**
	 * Runs synchronously, unlike the other lifecycle handlers, so the GetSocial instance already
	 * exists when later posted tasks read it.
	 */
	protected void _onCreate(Bundle bundle)
	{
		Log.d(TAG, "UnitySDK - OnCreate");
		setupGetSocialInstance();
	}

	protected void _onPause()
	{
		Log.d(TAG, "UnitySDK - OnPause");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (getSocialInstance != null)
				{
					getSocialInstance.onPause();
				}
			}
		});
	}

	protected void _onResume()
	{
		Log.d(TAG, "UnitySDK - OnResume");
		setupGetSocialLayout();
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (getSocialInstance != null)
				{
					// UnityPlayer.currentActivity is read when the task runs, not when onResume
					// was called.
					getSocialInstance.onResume(UnityPlayer.currentActivity);
				}
			}
		});
	}

	protected void _onNewIntent(final Intent intent)
	{
		Log.d(TAG, "UnitySDK - OnNewIntent");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (getSocialInstance != null)
				{
					getSocialInstance.onNewIntent(intent);
				}
			}
		});
	}

	private void runOnUiThread(Runnable runnable)
	{
		uiHandler.post(runnable);
	}

	public void authenticateGame(String gameID)
	{
		Log.i(TAG, "UnitySDK.authenticateGame");

		if (!isAuthenticated)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					setupGetSocialLayout();
					isAuthenticated = true;
					// Sends the activity's current intent through _onNewIntent, which posts a
					// further task, so GetSocial sees the intent only after this task finishes.
					_onNewIntent(UnityPlayer.currentActivity.getIntent());
				}
			});
		}
	}

	public void setOnTakeScreenshotListener(final OnTakeScreenshotListenerUnity onTakeScreenshotListenerUnity)
	{
		Log.d(TAG, "UnitySDK - Setting screenshot listener");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Builds a chain: GetSocial asks for a screenshot, the Unity listener is asked to
				// take one, and its bytes come back through the inner callback as a Bitmap.
				GetSocial.OnTakeScreenshotListener onTakeScreenshotListener = new GetSocial.OnTakeScreenshotListener()
				{
					public void onTakescreenshot(final GetSocial.OnScreenshotTakenListener onScreenshotTakenListener)
					{
						onTakeScreenshotListenerUnity.onTakescreenshot(new OnScreenshotTakenListenerUnity()
						{
							public void onScreenshotTaken(byte[] screenshot)
							{
								Bitmap bitmap = Utilities.getBitmapFromBlob(screenshot, 2048, 2048, false);
								onScreenshotTakenListener.onScreenshotTaken(bitmap);
							}
						});
					}
				};
				getSocialInstance.setOnTakeScreenshotListener(onTakeScreenshotListener);
			}
		});
	}

	public void openSocialBarView(final int viewType)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance.open(viewType);
			}
		});
	}

	public void openSocialBarView(final int viewType, final Map<String, String> jsonProperties)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance.open(viewType, jsonProperties);
			}
		});
	}

	public void registerAuthPlugin(String pluginId, final UnityAuthPlugin unityAuthPlugin)
	{
		// Lets GetSocial call Unity code; verify and clear are posted to the main thread and
		// return at once, while availability is answered synchronously on the caller's thread.
		AuthPlugin authPlugin = new AuthPlugin()
		{
			@Override
			public void verifyIdentity(final Context context, final VerifyIdentityObserver callback, final boolean allowInteractivity)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						unityAuthPlugin.verifyIdentity(context, callback, allowInteractivity);
					}
				});
			}

			@Override
			public void clearIdentity(final Context context, final ClearIdentityObserver callback)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						unityAuthPlugin.clearIdentity(context, callback);
					}
				});
			}

			@Override
			public boolean isAvailableForDevice(final Context context)
			{
				return unityAuthPlugin.isAvailableForDevice(context);
			}
		};

		// Registration happens on the calling thread and needs onCreate to have set
		// getSocialInstance.
		getSocialInstance.registerPlugin(pluginId, authPlugin);
	}

	public void registerInvitePlugin(String pluginId, final UnityInvitePlugin unityInvitePlugin)
	{
		// Follows the same pattern as the auth adapter: inviteFriends is posted to the main
		// thread, and availability is answered at once.
		InvitePlugin invitePlugin = new InvitePlugin()
		{
			@Override
			public void inviteFriends(final Context context, final String message, final String shareUrl, final Bitmap image, final InviteFriendsObserver callback)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						unityInvitePlugin.inviteFriends(context, message, shareUrl, image, callback);
					}
				});
			}


			@Override
			public boolean isAvailableForDevice(final Context context)
			{
				return unityInvitePlugin.isAvailableForDevice(context);
			}
		};

		getSocialInstance.registerPlugin(pluginId, invitePlugin);
	}

	/**
	 * The result comes back through the observer rather than a return value, because the call is
	 * posted.
	 */
	public void verifyUserIdentity(final String pluginId, final Map<String, String> info, final AuthPlugin.VerifyIdentityObserver unityVerifyIdentityObserver) {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance.verifyUserIdentity(pluginId, info, unityVerifyIdentityObserver);
			}
		});
	}

	public void clearUserIdentity(final String pluginId, final Map<String, String> info, final AuthPlugin.ClearIdentityObserver unityClearIdentityObserver) {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getSocialInstance.clearUserIdentity(pluginId, info, unityClearIdentityObserver);
			}
		});
	}

	private void setupGetSocialInstance()
	{
		// Marks analytics as coming from the Unity SDK before the GetSocial instance is obtained.
		AnalyticsProvider.sdk = AnalyticsProvider.Sdk.Unity;
		getSocialInstance = GetSocial.getInstance(UnityPlayer.currentActivity);
	}

	private void setupGetSocialLayout()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}
}
