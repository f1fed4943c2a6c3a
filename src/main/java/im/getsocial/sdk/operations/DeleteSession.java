package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

/**
 * Signs the user out: the server session forgets him (DELETE sessions/<guid>), and whatever the
 * outcome the USER entity is removed and the state becomes unidentified before the observers hear
 * of it, so they can authenticate again at once. Cleaning forgets the saved provider info.
 * SESSION and GAME stay. Success on 2xx or 404.
 */
public class DeleteSession extends Operation {

	@Override
	public void execute() {
		UserSession.getInstance().update(UserSession.State.cleaning);
		if (session.has(Session.Entity.Type.SESSION)) {
			GetSocialCommunication communication = new GetSocialCommunication("sessions/" + session.get(Session.Entity.Type.SESSION).getGuid());
			communication.setOperation(GetSocialCommunication.Operation.DELETE);
			communication.setObserver(new CommunicationObserver(false) {
				@Override
				protected void onComplete(Communication communication) {
					int code = communication.getResponseCode();
					finish(code / 100 == 2 || code == 404);
				}

				@Override
				protected void onFailure(Communication communication) {
					finish(false);
				}
			});
			communicator.submit(communication);
		} else {
			finish(false);
		}
	}

	private void finish(boolean success) {
		session.remove(Session.Entity.Type.USER);
		UserSession.getInstance().update(UserSession.State.unidentified);
		if (success) {
			callObserversOnSuccess();
		} else {
			callObserversOnFailure();
		}
	}
}
