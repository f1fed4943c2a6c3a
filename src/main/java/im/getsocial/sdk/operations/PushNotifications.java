/*
 * Builds a push-notification CREATE request to "pushnotifications" from the public users, message
 * and conversationId fields and submits it to the communication pool. Observers get success only
 * for a 201 reply.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifications extends Operation {
	/**
	 * Defaults are an empty list and empty strings, so the body always carries all three keys; for
	 * example, no users gives "guid_users":[].
	 */
	public List<String> users = new ArrayList<String>(0);
	public String message = "";
	public String conversationId = "";

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("pushnotifications");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		try {
			JSONArray guidUsers = new JSONArray();
			for (String guid: this.users) guidUsers.put(guid);
			JSONObject body = new JSONObject();
			body.put("guid_users", guidUsers);
			body.put("message", this.message);
			body.put("conversation_id", this.conversationId);
			communication.setRequestBody(body.toString());
		} catch (JSONException e) {
			Log.e(e, e.getMessage());
			// Returns before any observer is set or request submitted.
			return;
		}

		communication.setObserver(new CommunicationObserver(false) {

			@Override
			protected void onComplete(Communication communication) {
				// Only 201 is success; any other status, even 200, reports failure.
				if (communication.getResponseCode() == 201) {
					callObserversOnSuccess();
				}
				else {
					callObserversOnFailure();	
				}
			}

			@Override
			protected void onFailure(Communication communication) {
				callObserversOnFailure();
			}

		});

		communicator.submit(communication);
	}
}
