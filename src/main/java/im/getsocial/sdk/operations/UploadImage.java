/*
 * Uploads the bitmap as an activity image to "uploadActivityImage" and stores the returned
 * imageURL in url. Unlike the avatar upload, a transport failure is reported to observers rather
 * than queued.
 */
package im.getsocial.sdk.operations;

import android.graphics.Bitmap;
import android.util.Base64;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.Operation;

import java.io.ByteArrayOutputStream;

public class UploadImage extends Operation {
	public volatile Bitmap bitmap;
	public volatile String url;

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("uploadActivityImage");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// bitmap must be set before execute; it is sent as JPEG at quality 85 inside a data URI.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		communication.setRequestBody("{\"base64Image\":\"data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\"}");

		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					// The URL is taken from data.imageURL; any exception while reading it, such as
					// a missing key, reports failure.
					UploadImage.this.url = communication.getResponseBodyAsJSONObject().getJSONObject("data").getString("imageURL");
					callObserversOnSuccess();
				} catch (Exception e) {
					UploadImage.this.callObserversOnFailure();
				}
			}

			@Override
			protected void onFailure(Communication communication) {
				UploadImage.this.callObserversOnFailure();
			}
		});
		communicator.execute(communication);
	}
}
