package im.getsocial.sdk.operations;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

/**
 * Reads one page, newest first, of the activities posted to a target: the game's guid (the feed),
 * a group name or an activity's guid (its comments). tags (comma-separated, null for all) keeps
 * those sharing any tag.
 */
public class GetActivities extends Operation {
	public String target;
	public String tags;
	public int offset;
	public ResourceFactory<Activity> activities;

	@Override
	public void execute() {
		String path = "targets/" + Utilities.urlEncode(target) + "/activities?offset=" + offset;
		if (tags != null && !tags.isEmpty()) path += "&tags=" + Utilities.urlEncode(tags);
		GetSocialCommunication communication = new GetSocialCommunication(path);
		communication.setOperation(GetSocialCommunication.Operation.READ);
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					if (communication.getResponseCode() / 100 == 2) {
						activities = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject());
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
