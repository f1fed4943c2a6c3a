/*
 * Sends an UPDATE to notifications/<id> with a body holding the status. Success is reported only
 * for a 2xx response code; other codes and transport failures report failure.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a notification's read status ("1" read, "0" unread).
 */
public class ToggleRead extends Operation {
	public String id;
	public String status;

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("notifications/" + id);
		communication.setOperation(GetSocialCommunication.Operation.UPDATE);
		// A JSONException here is only logged, so the request is still submitted, with no body
		// set.
		try {
			communication.setRequestBody(new JSONObject().put("status", status).toString());
		} catch (JSONException e) {
			Log.e(e, e.getMessage());
		}
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				// Integer division picks the status class: 204 / 100 is 2 and counts as success,
				// 404 / 100 is 4 and counts as failure.
				if (communication.getResponseCode() / 100 == 2) {
					callObserversOnSuccess();
				} else {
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
