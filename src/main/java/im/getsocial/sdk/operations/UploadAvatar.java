/*
 * Uploads the avatar bitmap to "uploadavatar" and stores the returned imageURL in url. As a
 * queueable operation it can be turned into a string for storage: serialize writes the bitmap as
 * Base64 PNG and deserialize restores it. A transport failure queues the operation again rather
 * than failing it, while a reply without data.imageURL reports failure.
 */
package im.getsocial.sdk.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.operation.QueueableOperation;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;

public class UploadAvatar extends QueueableOperation {
	public volatile Bitmap bitmap;
	public volatile String url;

	@Override
	public int getOperationType() {
		return 6;
	}

	@Override
	public String serialize() throws JSONException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the stored copy keeps the full image; execute re-encodes it as JPEG
		// only for the upload.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		byte[] imageData = outputStream.toByteArray();
		// Base64.DEFAULT inserts line breaks, which decode accepts when the operation is restored.
		return new String(Base64.encode(imageData, Base64.DEFAULT));
	}

	@Override
	public void deserialize(String serializedOperation) throws JSONException {
		byte[] imageData = Base64.decode(serializedOperation.getBytes(), Base64.DEFAULT);
		// BitmapFactory returns null for undecodable data, leaving bitmap null.
		bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	}

	@Override
	public void execute() {
		GetSocialCommunication communication = new GetSocialCommunication("uploadavatar");
		communication.setOperation(GetSocialCommunication.Operation.CREATE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		// NO_WRAP keeps the Base64 on one line so it stays a valid JSON string inside the data
		// URI.
		communication.setRequestBody("{\"base64Image\":\"data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "\"}");

		communication.setObserver(new CommunicationObserver(false) {
			@Override
			protected void onComplete(Communication communication) {
				try {
					UploadAvatar.this.url = communication.getResponseBodyAsJSONObject().getJSONObject("data").getString("imageURL");
					callObserversOnSuccess();
				} catch (Exception e) {
					UploadAvatar.this.callObserversOnFailure();
				}
			}

			@Override
			protected void onFailure(Communication communication) {
				// Observers are not notified here; the operation is queued again instead.
				UploadAvatar.this.queue();
			}
		});
		communicator.execute(communication);
	}
}
