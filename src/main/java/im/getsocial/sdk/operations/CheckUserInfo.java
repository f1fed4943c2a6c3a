/*
 * Fetches the signed-in user's record into user. Without a USER entity it fails at once and sends
 * nothing. Otherwise it submits a cached READ to the communicator pool, and execute returns before
 * the answer comes.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Reads the signed-in user (users/<guid>). A cached answer is allowed and preferred.
 */
public class CheckUserInfo extends Operation {
	/**
	 * Written only on a 2xx answer that parses, and before the observers are told, so their
	 * onSuccess can read it.
	 */
	public Entity user;

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.USER)) {
			GetSocialCommunication communication = new GetSocialCommunication("users/" + session.get(Session.Entity.Type.USER).getGuid());
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setUseCacheRead(true);
			communication.setPreferCache(true);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					try {
						if (communication.getResponseCode() / 100 == 2) {
							// The answer is parsed as a list and only its first entity is kept.
							user = new ResourceFactory<Entity>(Entity.class, communication.getResponseBodyAsJSONObject()).get(0);
							callObserversOnSuccess();
							return;
						}
					} catch (Exception e) {
						// A cached body that does not parse is asked for again from the server.
						if (communication.forceRefresh()) return;
					}
					// Reached for a non-2xx answer, or when parsing failed and forceRefresh
					// returned false.
					callObserversOnFailure();
				}

				@Override
				protected void onFailure(Communication communication) {
					callObserversOnFailure();
				}
			});
			// The callbacks above run on whichever thread reports the end of the communication,
			// because the observer was built with false.
			communicator.submit(communication);
		} else {
			callObserversOnFailure();
		}
	}
}
