/*
 * Reads the current user's friends on the provider named by the public provider field, which must
 * be set before execute, for the session's game. The whole response body is parsed into friends. A
 * parse error, a JSON error or a failed request all report plain failure.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ParsingException;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Friend;

import org.json.JSONException;

public class GetFriendsOnProvider extends Operation {
	public String provider;
	public ResourceFactory<Friend> friends;

	@Override
	public void execute() {
		// Both game and user entities are needed to build the path; without either one, failure is
		// reported and no request is made.
		if (session.has(Session.Entity.Type.GAME) && session.has(Session.Entity.Type.USER)) {
			GetSocialCommunication getSocialCommunication = new GetSocialCommunication("games/" + session.get(Session.Entity.Type.GAME).getGuid() + "/users/" + 
					session.get(Session.Entity.Type.USER).getGuid() + "/friends/" + provider);
			getSocialCommunication.setOperation(GetSocialCommunication.Operation.READ);
			getSocialCommunication.setObserver(new CommunicationObserver(false) {

				@Override
				protected void onComplete(Communication communication) {
					try {
						friends = new ResourceFactory<Friend>(Friend.class, communication.getResponseBodyAsJSONObject());
						callObserversOnSuccess();
					} catch (ParsingException e) {
						callObserversOnFailure();
					} catch (JSONException e) {
						callObserversOnFailure();
					}
				}

				@Override
				protected void onFailure(Communication communication) {
					callObserversOnFailure();
				}

			});

			// The request runs on the shared communication pool.
			communicator.execute(getSocialCommunication);
		}
		else {
			callObserversOnFailure();
		}
	}
}
