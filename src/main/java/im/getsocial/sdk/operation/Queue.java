package im.getsocial.sdk.operation;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.operations.Save;
import im.getsocial.sdk.operations.TrackInvitesReceived;
import im.getsocial.sdk.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.operations.UploadAvatar;
import im.getsocial.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued operations, kept in SharedPreferences as {type, data} pairs so they survive a restart.
 * flush() hands them back to OperationHandler; it sends nothing itself.
 */
public class Queue {
    private static final String TAG = "Queue";
    private static final String PREFERENCES = "getsocial_queue";
    private static final String KEY_OPERATIONS = "operations";

    /**
     * Operation type -> class; each class has a public no-argument constructor.
     */
    private static final Map<Integer, Class<? extends QueueableOperation>> TYPES = new HashMap<Integer, Class<? extends QueueableOperation>>();

    static {
        TYPES.put(6, UploadAvatar.class);
        TYPES.put(7, Save.class);
        TYPES.put(8, TrackInvitesReceived.class);
        TYPES.put(9, UpdateAuthenticationInfo.class);
    }

    private static Queue singleton;
    private final SharedPreferences preferences;

    private Queue(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized Queue getInstance(Context context) {
        if (singleton == null) {
            singleton = new Queue(context.getApplicationContext());
        }
        return singleton;
    }

    /**
     * Null until getInstance(Context) has run once.
     */
    public static synchronized Queue getInstance() {
        return singleton;
    }

    synchronized void add(int type, String data) throws JSONException {
        JSONArray operations = read();
        operations.put(new JSONObject().put("type", type).put("data", data));
        preferences.edit().putString(KEY_OPERATIONS, operations.toString()).commit();
    }

    /**
     * Empties the queue and sends each operation again through OperationHandler, without
     * observers. One that fails again may queue itself anew.
     */
    public void flush() {
        JSONArray operations;
        synchronized (this) {
            operations = read();
            preferences.edit().remove(KEY_OPERATIONS).commit();
        }
        for (int i = 0; i < operations.length(); i++) {
            JSONObject entry = operations.optJSONObject(i);
            try {
                QueueableOperation operation = TYPES.get(entry.getInt("type")).newInstance();
                operation.deserialize(entry.getString("data"));
                OperationHandler.getInstance().sendOperation(operation);
            } catch (Exception e) {
                Log.e(TAG, e, "Queued operation dropped: " + entry);
            }
        }
    }

    private JSONArray read() {
        try {
            return new JSONArray(preferences.getString(KEY_OPERATIONS, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, e, "Queue unreadable, emptied");
            return new JSONArray();
        }
    }
}
