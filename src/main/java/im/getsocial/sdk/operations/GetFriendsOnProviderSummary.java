/*
 * Needs both GAME and USER in the session; otherwise it fails without a request. The path is
 * games/<game>/users/<user>/friends/<provider>/summary, with provider inserted as is, not
 * URL-encoded. A READ goes to the communicator pool.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

/**
 * Counts the signed-in user's friends on one provider for the current game.
 */
public class GetFriendsOnProviderSummary extends Operation {
	public String provider;
	/**
	 * Keeps its previous value on failure, so read it only after onSuccess.
	 */
	public int summary;

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.GAME) && session.has(Session.Entity.Type.USER)) {
			GetSocialCommunication communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/users/" +
					session.get(Session.Entity.Type.USER).getGuid() + "/friends/" + provider + "/summary");
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					try {
						if (communication.getResponseCode() / 100 == 2) {
							// For example, {"data":{"count":3}} gives 3. A missing data or count
							// throws, and the catch below turns that into a failure.
							summary = communication.getResponseBodyAsJSONObject().getJSONObject("data").getInt("count");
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
		} else {
			// Fails at once when the game or the user is missing.
			callObserversOnFailure();
		}
	}
}
