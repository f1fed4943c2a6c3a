/*
 * Submits a READ of users/<user guid>/notifications?offset=<offset> to the communicator pool. On a
 * 2xx answer the whole body is wrapped in a ResourceFactory of Notification and stored in
 * notifications.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Notification;

/**
 * Reads one page, newest first, of the signed-in user's notifications. Fails at once without a
 * user.
 */
public class GetNotifications extends Operation {
	/**
	 * Copied into the query as a decimal number, for example 20 gives ?offset=20.
	 */
	public int offset;
	public ResourceFactory<Notification> notifications;

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.USER)) {
			GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid() + "/notifications?offset=" + offset);
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					try {
						if (communication.getResponseCode() / 100 == 2) {
							// The whole JSON body goes to the factory. Any exception while
							// parsing, including a body that isn't JSON, is caught below and
							// reported as a failure.
							notifications = new ResourceFactory<Notification>(Notification.class, communication.getResponseBodyAsJSONObject());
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
			// No USER entity means the request is never built.
			callObserversOnFailure();
		}
	}
}
