package im.getsocial.sdk.resource;

import android.content.Context;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.ResourceChangedObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every server resource. ResourceFactory builds subclasses through their public no-arg
 * constructor and keeps one instance per uri, so an update reaches every holder. Observers are told
 * after each update and each local change.
 */
public abstract class Resource {
    private final List<ResourceChangedObserver> observers = new ArrayList<ResourceChangedObserver>();

    /**
     * Reads the resource's "data" object. A null object changes nothing and tells no one.
     */
    public final void update(JSONObject data) throws JSONException, ParsingException {
        if (data == null) return;
        onUpdate(data);
        notifyResourceChanged();
    }

    protected abstract void onUpdate(JSONObject data) throws JSONException, ParsingException;

    /**
     * An observer already present is not added again.
     */
    public void addResourceChangedObserver(ResourceChangedObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) observers.add(observer);
        }
    }

    public void removeResourceChangedObserver(ResourceChangedObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    protected void notifyResourceChanged() {
        List<ResourceChangedObserver> copy;
        synchronized (observers) {
            copy = new ArrayList<ResourceChangedObserver>(observers);
        }
        for (ResourceChangedObserver observer : copy) {
            observer.callOnResourceChanged();
        }
    }

    /**
     * The string at key, "" when absent or JSON null (optString alone would give "null").
     */
    protected static String string(JSONObject data, String key) {
        return data.isNull(key) ? "" : data.optString(key);
    }

    /**
     * The shared instance for the nested {uri,data} object at key, or null when the key is absent.
     */
    protected static <T extends Resource> T nested(Class<T> type, JSONObject data, String key) throws ParsingException {
        return new ResourceFactory<T>(type, data.optJSONObject(key)).get(0);
    }

    /**
     * Changes the local state of a like or follow toggle and returns the new state. Only resources
     * that call toggle override it.
     */
    protected boolean flip() {
        return false;
    }

    /**
     * Once a user is signed in, flip() changes the local state at once and the change is sent: POST
     * to path when it is now on, DELETE when off. The answer, a resource of the given type, updates
     * the shared instances; a failure flips back. The requests run one after another on the
     * operation thread, so quick taps reach the server in the order they were made.
     */
    protected <T extends Resource> void toggle(final Context context, final String path, final Class<T> type) {
        Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
            @Override
            public void onAuthenticatedUser() {
                final boolean on = flip();

                im.getsocial.sdk.operation.Operation operation = new im.getsocial.sdk.operation.Operation() {
                    @Override
                    public void execute() {
                        GetSocialCommunication communication = new GetSocialCommunication(path);
                        communication.setOperation(on ? GetSocialCommunication.Operation.CREATE : GetSocialCommunication.Operation.DELETE);
                        if (on) communication.setRequestBody("{}");
                        communication.setObserver(new CommunicationObserver(false) {
                            @Override
                            protected void onComplete(Communication communication) {
                                if (communication.getResponseCode() / 100 == 2) {
                                    try {
                                        new ResourceFactory<T>(type, communication.getResponseBodyAsJSONObject());
                                        callObserversOnSuccess();
                                        return;
                                    } catch (Exception e) {
                                        Log.e(e, e.getMessage());
                                    }
                                } else {
                                    Log.e("Toggle refused: " + path + " " + communication.getResponseCode());
                                }
                                callObserversOnFailure();
                            }

                            @Override
                            protected void onFailure(Communication communication) {
                                callObserversOnFailure();
                            }
                        });
                        communication.run();
                    }
                };
                operation.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        flip();
                        ErrorManager.error(context, ErrorManager.Error.NoInternetConnection);
                    }
                });
                OperationHandler.getInstance().sendOperation(operation);
            }
        });
    }
}
