package im.getsocial.sdk;

import android.content.Context;

import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.gms.AdvertisingIdClient;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The credentials the client holds: at most one entity (guid and secret) per type. Every request
 * is signed from here (see GetSocialCommunication), after waiting for the session lock.
 */
public class Session {
    private static final String TAG = "Session";

    /**
     * One credential: the session, the game (from the key) or the user (from authentication).
     */
    public static class Entity {
        public enum Type {
            SESSION, GAME, USER
        }

        private final String guid;
        private final String secret;
        private final String terribleHackForQuickBlox;

        Entity(String guid, String secret, String terribleHackForQuickBlox) {
            this.guid = guid;
            this.secret = secret;
            this.terribleHackForQuickBlox = terribleHackForQuickBlox;
        }

        public String getGuid() {
            return guid;
        }

        public String getSecret() {
            return secret;
        }

        /**
         * The user's raw password, which the chat login needs. Null for other entities.
         */
        public String getTerribleHackForQuickBlox() {
            return terribleHackForQuickBlox;
        }
    }

    /**
     * Re-entrant lock held while the session is wiped and rebuilt; requests take it to read the
     * credentials. The label only names the holder in the log.
     */
    public static class SessionLock extends ReentrantLock {
        public void lock(String who) {
            Log.v(TAG, who + " waits for the session lock");
            lock();
        }

        public void unlock(String who) {
            unlock();
            Log.v(TAG, who + " released the session lock");
        }
    }

    private static Session singleton;
    private static final List<EntityChangedObserver> observers = new ArrayList<EntityChangedObserver>();

    private final Map<Entity.Type, Entity> entities = new EnumMap<Entity.Type, Entity>(Entity.Type.class);
    private final SessionLock lock = new SessionLock();

    public static synchronized Session getInstance(Context context) {
        return getInstance();
    }

    public static synchronized Session getInstance() {
        if (singleton == null) {
            singleton = new Session();
        }
        return singleton;
    }

    public static void addEntityChangedObserver(EntityChangedObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public static void removeOnEntityChangedObserver(EntityChangedObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public SessionLock getLock() {
        return lock;
    }

    public boolean has(Entity.Type type) {
        return get(type) != null;
    }

    /**
     * Null when the session holds no entity of this type.
     */
    public Entity get(Entity.Type type) {
        synchronized (entities) {
            return entities.get(type);
        }
    }

    public void put(Entity.Type type, String guid, String secret) {
        put(type, guid, secret, null, null);
    }

    /**
     * Replaces the entity of this type and always tells the observers, even when nothing changed:
     * putting the same GAME back makes its observer check the game again. Nothing reads the extra
     * argument (callers pass null), so it is not kept.
     */
    public void put(Entity.Type type, String guid, String secret, String terribleHackForQuickBlox, Object extra) {
        Entity after = new Entity(guid, secret, terribleHackForQuickBlox);
        Entity before;
        synchronized (entities) {
            before = entities.put(type, after);
        }
        notifyObservers(type, before, after);
    }

    /**
     * Removes the entity of this type; the observers hear of it with a null "after".
     */
    public void remove(Entity.Type type) {
        Entity before;
        synchronized (entities) {
            before = entities.remove(type);
        }
        if (before != null) {
            notifyObservers(type, before, null);
        }
    }

    /**
     * Removes every entity, each as remove() does.
     */
    public void clear() {
        for (Entity.Type type : Entity.Type.values()) {
            remove(type);
        }
    }

    /**
     * Puts the GAME entity when it is absent or differs.
     */
    public void ensureGame(String guid, String secret) {
        Entity game = get(Entity.Type.GAME);
        if (game == null || !guid.equals(game.getGuid()) || !secret.equals(game.getSecret())) {
            put(Entity.Type.GAME, guid, secret);
        }
    }

    /**
     * Creates the server session when SESSION is missing, with the advertising id when known.
     * Blocks the calling thread (never the UI thread) until the answer, under the session lock,
     * so requests wait for it.
     */
    public void ensureSession() {
        lock.lock("ensureSession");
        try {
            if (has(Entity.Type.SESSION)) {
                return;
            }
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo();
            JSONObject body = new JSONObject();
            body.put("platform", "android");
            body.put("sdkVersion", GetSocial.VERSION);
            body.put("advertisingId", info != null && info.getId() != null ? info.getId() : JSONObject.NULL);

            GetSocialCommunication communication = new GetSocialCommunication("sessions");
            communication.setOperation(GetSocialCommunication.Operation.CREATE);
            communication.setRequestBody(body.toString());
            communication.run();

            if (communication.getResponseCode() / 100 == 2) {
                JSONObject data = communication.getResponseBodyAsJSONObject().getJSONObject("data");
                put(Entity.Type.SESSION, data.getString("guid"), data.getString("secret"));
            } else {
                Log.e(TAG, "Session not created: " + communication.getResponseCode() + " " + communication.getErrorMessage());
            }
        } catch (JSONException e) {
            Log.e(TAG, e, "Session not created");
        } finally {
            lock.unlock("ensureSession");
        }
    }

    private static void notifyObservers(Entity.Type type, Entity before, Entity after) {
        List<EntityChangedObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<EntityChangedObserver>(observers);
        }
        for (EntityChangedObserver observer : copy) {
            observer.callOnEntityChanged(type, before, after);
        }
    }
}
