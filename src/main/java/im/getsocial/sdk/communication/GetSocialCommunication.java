package im.getsocial.sdk.communication;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * A request to the SDK's API: base URL (GetSocial.API, or the system property getsocial.api when
 * set) plus the path. Each request carries the session's credentials, read under the session
 * lock. Successful reads are cached under the path; with useCacheRead a read may be answered from
 * the cache when the server cannot be reached, and with preferCache as well without asking it.
 * A 401 for the current session makes GetSocial rebuild the session before the observer is told.
 */
public class GetSocialCommunication extends Communication {
    public enum Operation {
        READ("GET"), CREATE("POST"), UPDATE("PUT"), DELETE("DELETE");

        private final String method;

        Operation(String method) {
            this.method = method;
        }
    }

    private final String path;
    private Operation operation = Operation.READ;
    private boolean useCacheRead;
    private boolean preferCache;
    private boolean fromCache;
    private String sentSessionGuid;

    public GetSocialCommunication(String path) {
        this.path = path;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public void setUseCacheRead(boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    public void setPreferCache(boolean preferCache) {
        this.preferCache = preferCache;
    }

    public static String getBaseUrl() {
        String api = System.getProperty("getsocial.api");
        return api != null ? api : GetSocial.API;
    }

    @Override
    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        connection.setRequestMethod(operation.method);
        Session session = Session.getInstance();
        session.getLock().lock("request " + path);
        try {
            Session.Entity sessionEntity = session.get(Session.Entity.Type.SESSION);
            sentSessionGuid = sessionEntity == null ? null : sessionEntity.getGuid();
            sign(connection, "X-GetSocial-Session", sessionEntity);
            sign(connection, "X-GetSocial-Game", session.get(Session.Entity.Type.GAME));
            sign(connection, "X-GetSocial-User", session.get(Session.Entity.Type.USER));
        } finally {
            session.getLock().unlock("request " + path);
        }
        return connection;
    }

    private static void sign(HttpURLConnection connection, String header, Session.Entity entity) {
        if (entity != null) {
            connection.setRequestProperty(header, entity.getGuid() + ":" + entity.getSecret());
        }
    }

    @Override
    public void run() {
        fromCache = false;
        Cache cache = Cache.getInstance();
        byte[] cached = operation == Operation.READ && useCacheRead && cache != null ? cache.get(path) : null;
        boolean answered;
        if (cached != null && preferCache) {
            answered = answerFromCache(cached);
        } else {
            answered = exchange();
            if (!answered && cached != null) {
                answered = answerFromCache(cached);
            } else if (answered && operation == Operation.READ && responseCode / 100 == 2 && cache != null) {
                cache.cache(path, null, responseBody);
            }
        }
        if (answered && !fromCache && responseCode == 401) {
            rebuildRejectedSession();
        }
        complete(answered);
    }

    private boolean answerFromCache(byte[] cached) {
        responseCode = 200;
        responseBody = cached;
        exception = null;
        fromCache = true;
        return true;
    }

    /**
     * Only the session this request was sent with is rebuilt; one already replaced is left alone.
     */
    private void rebuildRejectedSession() {
        Session session = Session.getInstance();
        session.getLock().lock("invalid session");
        try {
            Session.Entity current = session.get(Session.Entity.Type.SESSION);
            if (sentSessionGuid != null && current != null && sentSessionGuid.equals(current.getGuid())) {
                GetSocial.getInstance().onInvalidSession();
            }
        } finally {
            session.getLock().unlock("invalid session");
        }
    }

    /**
     * After an answer from the cache, asks the server again (the observer is told again).
     */
    @Override
    public boolean forceRefresh() {
        if (!fromCache) {
            return false;
        }
        useCacheRead = false;
        preferCache = false;
        run();
        return true;
    }

    /**
     * The HTTP status; -1 without an answer.
     */
    public int getApiResponseCode() {
        return responseCode;
    }

    /**
     * The code of the error body; the HTTP status when there is none; -1 without an answer.
     */
    public int getErrorCode() {
        if (exception != null) {
            return -1;
        }
        JSONObject error = getError();
        return error != null ? error.optInt("code", responseCode) : responseCode;
    }

    /**
     * The message of the error body ("" when there is none), or the transport error's message.
     */
    public String getErrorMessage() {
        if (exception != null) {
            return exception.getMessage() != null ? exception.getMessage() : exception.toString();
        }
        JSONObject error = getError();
        return error != null ? error.optString("message") : "";
    }

    private JSONObject getError() {
        try {
            return getResponseBodyAsJSONObject().optJSONObject("error");
        } catch (Exception e) {
            return null;
        }
    }
}
