/*
 * Submits a READ of users/<user guid>/notifications_summary to the communicator pool. On a 2xx
 * answer it copies data.numberOfUnreadNotifications into the field of the same name, then reports
 * success.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

/**
 * Counts the signed-in user's unread notifications. Fails at once without a user.
 */
public class GetNotificationsSummary extends Operation {
	/**
	 * Left unchanged on failure, so its starting 0 can't be told apart from a real zero count
	 * without the callback.
	 */
	public int numberOfUnreadNotifications;

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.USER)) {
			GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/notifications_summary");
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					try {
						if (communication.getResponseCode() / 100 == 2) {
							// getInt also accepts a numeric string, so
							// {"data":{"numberOfUnreadNotifications":"4"}} gives 4. A missing key
							// throws and ends in failure.
							numberOfUnreadNotifications = communication.getResponseBodyAsJSONObject().getJSONObject("data").getInt("numberOfUnreadNotifications");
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
			callObserversOnFailure();
		}
	}
}
