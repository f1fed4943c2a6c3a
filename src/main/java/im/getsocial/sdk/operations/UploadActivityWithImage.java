/*
 * Two chained requests. execute compresses the bitmap to JPEG at quality 85, base64-encodes it
 * into a data URI and posts it to uploadActivityImage. The upload observer reads data.imageURL and
 * calls post, which creates the activity on targets/<gameGuid>/activities with comment, tags and a
 * one-element imageList. Only a 2xx reply to post fills activity and signals success. A missing
 * bitmap or game, an unreadable upload reply, a non-2xx post or a transport failure signals
 * failure instead.
 */
package im.getsocial.sdk.operations;

import android.graphics.Bitmap;
import android.util.Base64;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the bitmap as an activity image, then posts an activity with its URL to the game's feed.
 * A null bitmap (bytes that did not decode) fails at once.
 */
public class UploadActivityWithImage extends Operation {
	public String text;
	public Bitmap bitmap;
	public String tags;
	public Activity activity;

	@Override
	public void execute() {
		if (bitmap == null || !session.has(Session.Entity.Type.GAME)) {
			callObserversOnFailure();
			return;
		}
		// Captured as a final local so the observer can pass it to post; the activity targets the
		// game that was current when execute ran.
		final String target = session.get(Session.Entity.Type.GAME).getGuid();
		GetSocialCommunication communication = new GetSocialCommunication("uploadActivityImage");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		// NO_WRAP keeps the base64 on one line, because a raw line break may not appear inside a
		// JSON string.
		communication.setRequestBody("{\"base64Image\":\"data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\"}");
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					// The upload's status code is not checked here; a reply lacking data.imageURL
					// throws and lands in the catch.
					String url = communication.getResponseBodyAsJSONObject().getJSONObject("data").getString("imageURL");
					JSONObject body = new JSONObject();
					body.put("comment", text);
					body.put("tags", tags);
					body.put("imageList", new JSONArray().put(url));
					post(target, body.toString());
				} catch (Exception e) {
					callObserversOnFailure();
				}
			}

			@Override
			protected void onFailure(Communication communication) {
				callObserversOnFailure();
			}
		});
		communicator.execute(communication);
	}

	private void post(String target, String body) {
		GetSocialCommunication communication = new GetSocialCommunication("targets/" + target + "/activities");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		communication.setRequestBody(body);
		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					if (communication.getResponseCode() / 100 == 2) {
						// The first resource in the reply becomes activity.
						activity = new ResourceFactory<Activity>(Activity.class, communication.getResponseBodyAsJSONObject()).get(0);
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
		communicator.execute(communication);
	}
}
