package im.getsocial.sdk.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the image at an absolute URL (a plain GET, not under the API), decoded at a power-of-two
 * sample size that still covers width x height; 0 or less means natural size. Images are kept by
 * URL in memory and their bytes on disk in the cache dir, so a sent GetImage without an observer
 * prefetches. A null or empty URL fails at once.
 */
public class GetImage extends Operation {
	/**
	 * Holds an eighth of the heap, counted in bytes.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	private String url;
	private int width;
	private int height;
	public volatile Bitmap bitmap;

	public GetImage(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	@Override
	public void execute() {
		if (url == null || url.isEmpty()) {
			callObserversOnFailure();
			return;
		}
		if ((bitmap = memoryCache.get(url)) != null) {
			callObserversOnSuccess();
			return;
		}
		communicator.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(new File(operationHandler.getApplicationContext().getCacheDir(), "getsocial_images"), Utilities.sha1(url));
					byte[] bytes = file.exists() ? read(new FileInputStream(file)) : null;
					if (bytes == null || (bitmap = decode(bytes)) == null) {
						bytes = download();
						bitmap = decode(bytes);
						if (bitmap != null) {
							// Written aside, then renamed, so a reader never meets half a file.
							file.getParentFile().mkdirs();
							File temporary = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
							FileOutputStream out = new FileOutputStream(temporary);
							out.write(bytes);
							out.close();
							temporary.renameTo(file);
						}
					}
					if (bitmap != null) {
						memoryCache.put(url, bitmap);
						callObserversOnSuccess();
						return;
					}
				} catch (Exception e) {
					Log.e(e, "GetImage " + url + ": " + e.getMessage());
				}
				callObserversOnFailure();
			}
		});
	}

	private byte[] download() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private Bitmap decode(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
