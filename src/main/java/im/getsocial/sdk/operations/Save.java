package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.QueueableOperation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a text save of the signed-in user in the current game; id "" is the default slot. It is
 * queued while the game or user is missing and on network failure.
 */
public class Save extends QueueableOperation {
	public String id;
	public String data;

	@Override
	public int getOperationType() {
		return 7;
	}

	@Override
	public String serialize() throws JSONException {
		return new JSONObject().put("id", id).put("data", data).toString();
	}

	@Override
	public void deserialize(String serializedOperation) throws JSONException {
		JSONObject jsonObject = new JSONObject(serializedOperation);
		id = jsonObject.optString("id");
		data = jsonObject.isNull("data") ? null : jsonObject.getString("data");
	}

	@Override
	public void execute() {
		if (!session.has(Session.Entity.Type.GAME) || !session.has(Session.Entity.Type.USER)) {
			queue();
			return;
		}
		GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/users/" +
				session.get(Session.Entity.Type.USER).getGuid() + "/saves" + (id == null || id.isEmpty() ? "" : "/" + Utilities.urlEncode(id)));
		communication.setOperation(GetSocialCommunication.Operation.UPDATE);
		try {
			communication.setRequestBody(new JSONObject().put("data", data).toString());
		} catch (JSONException e) {
			callObserversOnFailure();
			return;
		}
		send(communication);
	}
}
