package im.getsocial.sdk.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.resources.PushNotificationsSummary;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for push with Play services and tells the backend the registration id of
 * the signed-in user.
 *
 * Play services answers the registration intent with a REGISTRATION broadcast, which
 * GetSocialGcmBroadcastObserver passes to {@link #onRegistration(Context, Intent)}.
 */
public class GcmRegistrar {
    private static final String TAG = "GcmRegistrar";
    private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String PREFERENCES = "getsocial_gcm";
    private static final String KEY_SENT = "sent";

    /**
     * In the background: reads the game's push settings (the cached game info is preferred) and,
     * when push is enabled with a sender id, asks Play services for a registration id. Does
     * nothing when Play services is absent.
     */
    public static void registerAsync(final Context context) {
        CheckGameInfo checkGameInfo = new CheckGameInfo();
        checkGameInfo.setObserver(new OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                PushNotificationsSummary summary = ((CheckGameInfo) operation).pushNotificationsSummary;
                if (summary == null || !summary.isEnabled() || TextUtils.isEmpty(summary.getSenderId())) {
                    Log.i(TAG, "Push notifications are not enabled for this game");
                    return;
                }
                register(context, summary.getSenderId());
            }

            @Override
            protected void onFailure(OperationBase operation) {
                Log.w(TAG, "No game info, the device is not registered for push");
            }
        });
        OperationHandler.getInstance().sendOperation(checkGameInfo);
    }

    private static void register(Context context, String senderId) {
        Intent intent = new Intent(ACTION_REGISTER);
        intent.setPackage(GMS_PACKAGE);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            Log.i(TAG, "Play services not found, no push registration");
            return;
        }
        // The pending intent tells Play services which app asks.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        intent.putExtra("sender", senderId);
        try {
            context.startService(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, e, "Push registration not started");
        }
    }

    /**
     * Handles Play services' reply: sends the registration id to the backend for the signed-in
     * user (PUT users/{guid}/push_registration), unless it was already sent for that user.
     */
    static void onRegistration(Context context, Intent intent) {
        final String registrationId = intent.getStringExtra("registration_id");
        if (registrationId == null) {
            Log.w(TAG, "Push registration failed: " + intent.getStringExtra("error"));
            return;
        }
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        if (user == null) {
            Log.i(TAG, "No user to register for push");
            return;
        }
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String sent = user.getGuid() + " " + registrationId;
        if (sent.equals(preferences.getString(KEY_SENT, null))) {
            return;
        }

        GetSocialCommunication communication = new GetSocialCommunication("users/" + user.getGuid() + "/push_registration");
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);
        try {
            communication.setRequestBody(new JSONObject().put("platform", "android").put("registrationId", registrationId).toString());
        } catch (JSONException e) {
            Log.e(TAG, e, e.getMessage());
            return;
        }
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                if (communication.getResponseCode() == 200) {
                    preferences.edit().putString(KEY_SENT, sent).commit();
                } else {
                    Log.w(TAG, "Push registration refused: " + communication.getResponseCode());
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                Log.w(TAG, "Push registration not sent");
            }
        });
        // Broadcasts arrive on the UI thread, so the request runs on a thread of its own.
        new Thread(communication, "GetSocial push registration").start();
    }
}
