package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.operation.QueueableOperation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the stored info (e.g. a new token) of the signed-in user's provider link without a new
 * sign-in. It is queued while no user is signed in and on network failure.
 */
public class UpdateAuthenticationInfo extends QueueableOperation {
	private String provider;
	private Map<String, String> info;

	/**
	 * For the queue, which then calls deserialize.
	 */
	public UpdateAuthenticationInfo() {
	}

	public UpdateAuthenticationInfo(String provider, Map<String, String> info) {
		this.provider = provider;
		this.info = info;
	}

	@Override
	public int getOperationType() {
		return 9;
	}

	@Override
	public String serialize() throws JSONException {
		return new JSONObject().put("provider", provider).put("info", new JSONObject(info)).toString();
	}

	@Override
	public void deserialize(String serializedOperation) throws JSONException {
		JSONObject jsonObject = new JSONObject(serializedOperation);
		provider = jsonObject.getString("provider");
		info = new HashMap<String, String>();
		JSONObject infoJsonObject = jsonObject.getJSONObject("info");
		for (Iterator<String> keys = infoJsonObject.keys(); keys.hasNext(); ) {
			String key = keys.next();
			info.put(key, infoJsonObject.getString(key));
		}
	}

	@Override
	public void execute() {
		if (!session.has(Session.Entity.Type.USER)) {
			queue();
			return;
		}
		GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + provider);
		communication.setOperation(GetSocialCommunication.Operation.UPDATE);
		try {
			communication.setRequestBody(new JSONObject().put("info", new JSONObject(info)).toString());
		} catch (JSONException e) {
			callObserversOnFailure();
			return;
		}
		send(communication);
	}
}
