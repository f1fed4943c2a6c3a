package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Reads a user by guid (users/<guid>). The cache answers only when the server cannot be reached,
 * since the relationship status changes.
 */
public class GetUser extends Operation {
	public String guid;
	public Entity user;

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("users/" + guid);
		communication.setOperation(GetSocialCommunication.Operation.READ);
		communication.setUseCacheRead(true);
		communication.setPreferCache(false);
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					// An unknown guid (404) is a failure.
					if (communication.getResponseCode() / 100 == 2) {
						user = new ResourceFactory<Entity>(Entity.class, communication.getResponseBodyAsJSONObject()).get(0);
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
