/*
 * Binds the current session to a user from an external auth provider. execute needs a session
 * entity and a user session that can verify. It then marks the user session as verifying and sends
 * an UPDATE to sessions/<sessionGuid>/providers/<provider> carrying the provider info and the
 * analytics id. A 200 reply stores the returned user in the session and the cache, marks the user
 * session verified and reports success. Every other path marks it unidentified and reports
 * failure, leaving a message and code readable through the getters.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.communication.Cache;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.plugins.utils.AuthPluginUtils;
import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateUserWithProvider extends Operation {
	private String provider;
	private Map<String,String> info;
	/**
	 * The analytics id is read when the operation is constructed, not when it executes.
	 */
	private String analyticsUserId = AnalyticsProvider.getInstance().getDistinctId();
    /**
     * Set only by the private failure overload, just before observers are notified; after a
     * success they keep their defaults, null and 0.
     */
    private String errorMessage;
    private int errorCode;

	public AuthenticateUserWithProvider(String provider, Map<String, String> info) {
		this.provider = provider;
		this.info = info;
	}

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.SESSION) && UserSession.getInstance().canVerify()) {
			UserSession.getInstance().update(UserSession.State.verifying);
			GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.SESSION).getGuid() + "/providers/" + provider);
			communication.setOperation(GetSocialCommunication.Operation.UPDATE);
			try {
				JSONObject infoJsonObject = new JSONObject();
				// Each info entry becomes a string property; for example {"token":"abc"} gives a
				// body of {"entity":"user","info":{"token":"abc"},"analyticsUserId":...}.
				for (Map.Entry<String, String> entry : info.entrySet()) {
					infoJsonObject.put(entry.getKey(), entry.getValue());
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("entity", "user");
				jsonObject.put("info", infoJsonObject);
				jsonObject.put("analyticsUserId", analyticsUserId);
				communication.setRequestBody(jsonObject.toString());

                // Fired while the request is being built, before any reply, so listeners get the
                // external id even if authentication later fails.
                if(info.containsKey(AuthPluginUtils.KEY_EXTERNAL_USER_ID) ){
                    Bus.getInstance().fireEvent(Event.Type.USER_EXTERNAL_ID_CHANGED, info.get(AuthPluginUtils.KEY_EXTERNAL_USER_ID));
                }
			} catch (JSONException e) {
				Log.e(e, e.getMessage());
			}

			communication.setObserver(new CommunicationObserver(false) {

				@Override
				public void onComplete(Communication communication) {
					// Only API code 200 is success; any other code passes the communication's own
					// error message and code to observers.
					if (((GetSocialCommunication)communication).getApiResponseCode() == 200) {
						try {
							// The user object sits at data.user.data in the response body.
							JSONObject user = communication.getResponseBodyAsJSONObject().getJSONObject("data").getJSONObject("user").getJSONObject("data");
							// The stored hash is SHA-1 of salt followed by password, e.g. salt "s"
							// and password "p" hash the string "sp"; the raw password is stored
							// alongside it.
							session.put(Session.Entity.Type.USER, user.getString("guid"), Utilities.sha1(user.getString("salt")+user.getString("password")), user.getString("password"), null);
							// The whole response body is cached under users/<guid>, so later reads
							// of that user can come from cache.
							Cache.getInstance().cache("users/" + user.getString("guid"), null, communication.getResponseBodyAsJSONObject().toString().getBytes());
							// The entity handed to the user session is the first one parsed from
							// the full response body.
							Entity entity = new ResourceFactory<Entity>(Entity.class, communication.getResponseBodyAsJSONObject()).get(0);

							UserSession.getInstance().update(UserSession.State.verified, entity);

							// Success is reported only after the session, cache and user session
							// have all been updated.
							AuthenticateUserWithProvider.this.callObserversOnSuccess();
						} catch (JSONException e) {
							Log.e(e, e.getMessage());
							UserSession.getInstance().update(UserSession.State.unidentified);
							// Parse failures have no server code, so -1 is reported.
							AuthenticateUserWithProvider.this.callObserversOnFailure(e.getMessage(), -1);
						} catch (ParsingException e) {
							Log.e(e, e.getMessage());
							UserSession.getInstance().update(UserSession.State.unidentified);
							AuthenticateUserWithProvider.this.callObserversOnFailure(e.getMessage(), -1);
						}
					}
					else {
						Log.e("Communication response code != 200");
						UserSession.getInstance().update(UserSession.State.unidentified);
						AuthenticateUserWithProvider.this.callObserversOnFailure(((GetSocialCommunication)communication).getErrorMessage(), ((GetSocialCommunication)communication).getErrorCode());
					}
				}

				@Override
				protected void onFailure(Communication communication) {
					Log.e("Communication onFailure");
					UserSession.getInstance().update(UserSession.State.unidentified);
					AuthenticateUserWithProvider.this.callObserversOnFailure(((GetSocialCommunication)communication).getErrorMessage(), ((GetSocialCommunication)communication).getErrorCode());
				}

			});

			// Runs on the calling thread rather than being submitted to the communicator pool.
			communication.run();
		}
		else {
			Log.e("!if(session.has(Session.Entity.Type.SESSION) && UserSession.getInstance().canVerify())");
			UserSession.getInstance().update(UserSession.State.unidentified);
			callObserversOnFailure("Session not available", -1);
		}
	}

    /**
     * Records the error before notifying, so observers can read it through getErrorMessage and
     * getErrorCode from their callbacks.
     */
    private void callObserversOnFailure(String errorMessage, int errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        callObserversOnFailure();
    }
}
