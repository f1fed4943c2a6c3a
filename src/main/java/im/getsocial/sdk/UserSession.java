package im.getsocial.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.AuthenticateUserWithProvider;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the user's identity and the provider info it was last verified with. The info is
 * kept in SharedPreferences, so restore() can verify the same user again after a restart.
 */
public class UserSession {
    private static final String TAG = "UserSession";
    private static final String PREFERENCES = "getsocial_user_session";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_INFO = "info";

    /**
     * unknown until the first verification or restore; verifying while a request runs; cleaning
     * while the user is signed out.
     */
    public enum State {
        unknown, verifying, verified, cleaning, unidentified
    }

    public interface UserSessionObserver {
        void onUserSessionUpdated(UserSession userSession);
    }

    private static UserSession singleton;

    private final List<UserSessionObserver> observers = new ArrayList<UserSessionObserver>();
    private volatile State state = State.unknown;
    private volatile Entity user;

    public static synchronized UserSession getInstance() {
        if (singleton == null) {
            singleton = new UserSession();
        }
        return singleton;
    }

    public void addUserSessionObserver(UserSessionObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public void removeUserSessionObserver(UserSessionObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public State getState() {
        return state;
    }

    /**
     * The verified user; null in every other state.
     */
    public Entity getUser() {
        return user;
    }

    /**
     * False while a verification or a sign-out is under way.
     */
    public boolean canVerify() {
        return state != State.verifying && state != State.cleaning;
    }

    /**
     * Sets the state and tells every observer on the calling thread. Leaving verified drops the
     * user; entering cleaning forgets the saved provider info, since the user is signed out.
     */
    public void update(State state) {
        update(state, state == State.verified ? user : null);
    }

    public void update(State state, Entity user) {
        this.user = user;
        this.state = state;
        if (state == State.cleaning) {
            getPreferences().edit().clear().commit();
        }
        List<UserSessionObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<UserSessionObserver>(observers);
        }
        for (UserSessionObserver observer : copy) {
            observer.onUserSessionUpdated(this);
        }
    }

    /**
     * Keeps the info the user was verified with; a later save replaces it.
     */
    public void saveAuthenticationInfoForProvider(String provider, Map<String, String> info) {
        getPreferences().edit()
                .putString(KEY_PROVIDER, provider)
                .putString(KEY_INFO, new JSONObject(info).toString())
                .commit();
    }

    /**
     * True when the saved info is for this provider and equal to the given info.
     */
    public boolean hasAuthenticationInfoForProvider(String provider, Map<String, String> info) {
        return provider != null && provider.equals(getPreferences().getString(KEY_PROVIDER, null))
                && info != null && info.equals(readInfo());
    }

    /**
     * With saved provider info the user is verified again with it (the operation moves the state
     * to verified or unidentified); without it the user is unidentified.
     */
    public void restore() {
        String provider = getPreferences().getString(KEY_PROVIDER, null);
        Map<String, String> info = readInfo();
        if (provider != null && info != null) {
            OperationHandler.getInstance().sendOperation(new AuthenticateUserWithProvider(provider, info));
        } else {
            update(State.unidentified);
        }
    }

    private Map<String, String> readInfo() {
        String json = getPreferences().getString(KEY_INFO, null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> info = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, object.isNull(key) ? null : object.getString(key));
            }
            return info;
        } catch (JSONException e) {
            Log.e(TAG, e, "Saved provider info unreadable");
            return null;
        }
    }

    private SharedPreferences getPreferences() {
        return GetSocial.getInstance().getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
