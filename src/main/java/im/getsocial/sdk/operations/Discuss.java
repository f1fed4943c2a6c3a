/*
 * Sends a CREATE to targets/<encoded target>/activities with a JSON body holding comment and tags.
 * It is submitted to the communicator pool, and on a 2xx answer the first parsed activity is
 * stored in activity before success is reported.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a text activity to a target: the game's guid (the feed), a group name, or an activity's
 * guid (a comment). tags is comma-separated and may be null.
 */
public class Discuss extends Operation {
	public String target;
	public String comment;
	public String tags;
	public Activity activity;

	@Override
	public void execute() {
		// URL-encoding keeps a group name with spaces or slashes inside one path segment.
		GetSocialCommunication communication = new GetSocialCommunication("targets/" + Utilities.urlEncode(target) + "/activities");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		try {
			JSONObject body = new JSONObject();
			body.put("comment", comment);
			// With org.json, putting a null value removes the key, so a null tags is sent as a
			// body with no tags field at all.
			body.put("tags", tags);
			communication.setRequestBody(body.toString());
		} catch (JSONException e) {
			// After a JSON error the body stays unset and the request is still sent.
			Log.e(e, e.getMessage());
		}
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					if (communication.getResponseCode() / 100 == 2) {
						activity = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject()).get(0);
						callObserversOnSuccess();
						return;
					}
				} catch (Exception e) {
				}
				// Reached for a non-2xx answer or an unparsable body; such a failure is reported
				// and never retried.
				callObserversOnFailure();
			}

			@Override
			protected void onFailure(Communication communication) {
				callObserversOnFailure();
			}
		});
		communicator.submit(communication);
	}
}
