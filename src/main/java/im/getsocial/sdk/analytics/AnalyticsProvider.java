package im.getsocial.sdk.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.util.Log;

import java.util.UUID;

/**
 * Follows the SDK's usage events on the Bus and logs them, tagged with the SDK flavour. The
 * distinct id identifies this install; it is made once and kept in SharedPreferences.
 */
public class AnalyticsProvider {
    private static final String TAG = "Analytics";
    private static final String PREFERENCES = "getsocial_analytics";
    private static final String KEY_DISTINCT_ID = "distinctId";

    public enum Sdk {
        Native, Unity
    }

    /**
     * The SDK flavour; the Unity bridge sets Unity before the SDK starts.
     */
    public static Sdk sdk = Sdk.Native;

    private static AnalyticsProvider singleton;
    private final String distinctId;

    private AnalyticsProvider(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_DISTINCT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_DISTINCT_ID, id).commit();
        }
        distinctId = id;
    }

    /**
     * Creates the provider on the first call and subscribes it to the usage events.
     */
    public static synchronized AnalyticsProvider getInstance(Context context) {
        if (singleton == null) {
            singleton = new AnalyticsProvider(context.getApplicationContext());
            Bus.Listener listener = new Bus.Listener() {
                @Override
                public void onEvent(Event event) {
                    Log.i(TAG, event.getType() + (event.getData() != null ? " " + event.getData() : "") + " (sdk " + sdk + ", id " + singleton.distinctId + ")");
                }
            };
            Bus bus = Bus.getInstance();
            bus.addListener(Event.Type.ACTIVITY_ON_RESUME, listener);
            bus.addListener(Event.Type.ACTIVITY_ON_PAUSE, listener);
            bus.addListener(Event.Type.SOCIAL_BAR_OPEN, listener);
            bus.addListener(Event.Type.SOCIAL_BAR_CLOSE, listener);
            bus.addListener(Event.Type.USER_EXTERNAL_ID_CHANGED, listener);
        }
        return singleton;
    }

    /**
     * Null until getInstance(Context) has run once.
     */
    public static synchronized AnalyticsProvider getInstance() {
        return singleton;
    }

    public String getDistinctId() {
        return distinctId;
    }
}
