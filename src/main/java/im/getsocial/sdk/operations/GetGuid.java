/*
 * Sends a READ of providers/<provider>/users/<id> to the communicator pool, with both parts
 * inserted unencoded. On a 2xx answer it stores data.guid in guid and reports success.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

import org.json.JSONObject;

/**
 * Finds the guid of the user linked to a provider's user id. An unknown id succeeds with a null
 * guid.
 */
public class GetGuid extends Operation {
	public String provider;
	public String id;
	public String guid;

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("providers/" + provider + "/users/" + id);
		communication.setOperation(GetSocialCommunication.Operation.READ);
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					if (communication.getResponseCode() / 100 == 2) {
						JSONObject data = communication.getResponseBodyAsJSONObject().getJSONObject("data");
						// isNull is true both for an absent key and for a JSON null, so
						// {"data":{}} and {"data":{"guid":null}} both succeed with a null guid. A
						// missing data object fails.
						guid = data.isNull("guid") ? null : data.getString("guid");
						callObserversOnSuccess();
						return;
					}
				} catch (Exception e) {
				}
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
