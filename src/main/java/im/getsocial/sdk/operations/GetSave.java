package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

/**
 * Reads a save of the signed-in user in the current game; id "" is the default slot. The request
 * runs on the operation's thread, after the saves sent before it. The communication stays
 * readable after success: its body's "data" is the saved text.
 */
public class GetSave extends Operation {
	public String id;
	public GetSocialCommunication communication;

	@Override
	public void execute() {
		if (session.has(Session.Entity.Type.GAME) && session.has(Session.Entity.Type.USER)) {
			communication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/users/" +
					session.get(Session.Entity.Type.USER).getGuid() + "/saves" + (id == null || id.isEmpty() ? "" : "/" + Utilities.urlEncode(id)));
			communication.setOperation(GetSocialCommunication.Operation.READ);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					try {
						// None saved yet (404) is a failure.
						if (communication.getResponseCode() / 100 == 2 && communication.getResponseBodyAsJSONObject().get("data") instanceof String) {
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
			communication.run();
		} else {
			callObserversOnFailure();
		}
	}
}
