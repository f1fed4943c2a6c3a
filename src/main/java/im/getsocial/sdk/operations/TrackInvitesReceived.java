/*
 * The provider and invite ids are stored as JSON for the queue, and the same JSON is reused as the
 * request body, so queued and direct runs send the same payload. execute calls queue() while the
 * session has no game; otherwise it creates a CREATE on games/<guid>/invites_received and passes
 * it to the inherited send.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.QueueableOperation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports invite ids the game was opened with (e.g. provider "facebook"). It is queued until the
 * game is known and on network failure.
 */
public class TrackInvitesReceived extends QueueableOperation {
	public String provider;
	public JSONArray inviteIds;

	@Override
	public int getOperationType() {
		return 8;
	}

	@Override
	public String serialize() throws JSONException {
		return new JSONObject().put("provider", provider).put("inviteIds", inviteIds).toString();
	}

	@Override
	public void deserialize(String serializedOperation) throws JSONException {
		JSONObject jsonObject = new JSONObject(serializedOperation);
		// A missing provider becomes "" and missing inviteIds become null.
		provider = jsonObject.optString("provider");
		inviteIds = jsonObject.optJSONArray("inviteIds");
	}

	@Override
	public void execute() {
		// Returning after queue() keeps a request from being built without a game guid.
		if (!session.has(Session.Entity.Type.GAME)) {
			queue();
			return;
		}
		GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/invites_received");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		try {
			// The body is serialize()'s output, e.g. {"provider":"facebook","inviteIds":[...]}.
			communication.setRequestBody(serialize());
		} catch (JSONException e) {
			callObserversOnFailure();
			return;
		}
		send(communication);
	}
}
