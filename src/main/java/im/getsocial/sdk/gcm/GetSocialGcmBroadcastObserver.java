package im.getsocial.sdk.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import im.getsocial.sdk.gcm.actions.OpenConversation;
import im.getsocial.sdk.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives the push broadcasts declared in the manifest: a registration reply goes to
 * GcmRegistrar, a push message becomes a status-bar notification. Tapping it starts the app's
 * launch activity with the payload as intent extras, and GetSocial hands that intent to
 * {@link #processReceivedIntent(Context, Intent)}.
 *
 * The payload (the data of the push, delivered as string extras): {@link #EXTRA_ACTION} the kind
 * of action, {@link #EXTRA_USER_GUID} the addressed user, {@link #EXTRA_ARGS} the action's
 * arguments as a JSON array of strings, {@link #EXTRA_MESSAGE} the text shown.
 */
public class GetSocialGcmBroadcastObserver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static final String EXTRA_ACTION = "getsocial_action";
    public static final String EXTRA_USER_GUID = "getsocial_user_guid";
    public static final String EXTRA_ARGS = "getsocial_args";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Action of a push that opens a conversation; its one argument is the conversation guid.
     */
    public static final String OPEN_CONVERSATION = "open_conversation";

    private static final String TAG = "GetSocialGcm";
    private static final String CHANNEL_ID = "getsocial";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            GcmRegistrar.onRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(intent.getAction()) && intent.hasExtra(EXTRA_ACTION)) {
            showNotification(context, intent);
        }
    }

    /**
     * Performs the action of an intent that carries a payload; other intents are ignored, a
     * malformed payload is dropped.
     */
    public static void processReceivedIntent(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_ACTION)) {
            return;
        }
        try {
            NotificationAction action = createAction(intent.getStringExtra(EXTRA_ACTION), intent.getStringExtra(EXTRA_USER_GUID), intent.getStringExtra(EXTRA_ARGS));
            if (action != null) {
                action.perform();
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Push payload dropped: " + e.getMessage());
        }
    }

    private static NotificationAction createAction(String name, String userGuid, String args) throws IllegalArgumentException {
        String[] values;
        try {
            JSONArray array = new JSONArray(args == null ? "[]" : args);
            values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Arguments are not a JSON array: " + args);
        }

        if (OPEN_CONVERSATION.equals(name)) {
            return new OpenConversation(userGuid, values);
        }
        Log.w(TAG, "Unknown push action ignored: " + name);
        return null;
    }

    /**
     * One notification per addressed user and arguments; a newer push for the same ones
     * replaces it.
     */
    private static void showNotification(Context context, Intent push) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Log.w(TAG, "Push notifications are shown from API 11 on");
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            Log.w(TAG, "No launch activity, push not shown");
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(EXTRA_ACTION, push.getStringExtra(EXTRA_ACTION));
        launch.putExtra(EXTRA_USER_GUID, push.getStringExtra(EXTRA_USER_GUID));
        launch.putExtra(EXTRA_ARGS, push.getStringExtra(EXTRA_ARGS));

        int id = (push.getStringExtra(EXTRA_USER_GUID) + push.getStringExtra(EXTRA_ARGS)).hashCode();
        // The request code keeps the pending intents of different notifications apart.
        PendingIntent tap = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(appName)
                .setContentText(push.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(tap)
                .setAutoCancel(true);
        // build() needs API 16; getNotification() does the same from API 11.
        manager.notify(id, builder.getNotification());
    }
}
