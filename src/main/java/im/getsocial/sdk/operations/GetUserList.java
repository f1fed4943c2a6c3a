/*
 * Builds the path from list and guid, adds the offset as a query parameter and submits a read. A
 * 2xx reply is wrapped whole in a ResourceFactory stored in users before observers hear of
 * success. Any other status, a body that fails to parse or a transport failure ends in
 * callObserversOnFailure. Set list, guid and offset before execute.
 */
package im.getsocial.sdk.operations;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;

/**
 * Reads one page, from offset on, of a user's followers or followings, or of an activity's likers
 * (guid is then the activity's guid).
 */
public class GetUserList extends Operation {
	public enum UserListType { FOLLOWERS, FOLLOWING, LIKERS }

	public UserListType list;
	public String guid;
	public int offset;
	/**
	 * Never null on success.
	 */
	public ResourceFactory<Entity> users;

	@Override
	public void execute() {
		String path;
		// A null list makes this switch throw a NullPointerException before any request is built.
		switch (list) {
			case FOLLOWERS:
				path = "users/" + guid + "/followers";
				break;
			case FOLLOWING:
				path = "users/" + guid + "/following";
				break;
			// Only LIKERS reaches this branch.
			default:
				path = "activities/" + guid + "/likers";
				break;
		}
		// Example: FOLLOWERS, guid "abc", offset 20 gives "users/abc/followers?offset=20".
		GetSocialCommunication communication = new GetSocialCommunication(path + "?offset=" + offset);
		communication.setOperation(GetSocialCommunication.Operation.READ);
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					if (communication.getResponseCode() / 100 == 2) {
						// On any failure path users keeps whatever value it held before.
						users = new ResourceFactory<Entity>(Entity.class, communication.getResponseBodyAsJSONObject());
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
