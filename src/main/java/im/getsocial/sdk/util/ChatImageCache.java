package im.getsocial.sdk.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Chat images by URL in memory, least recently used dropped first, within an eighth of the heap.
 */
public class ChatImageCache {
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024 + 1;
        }
    };

    /**
     * Null when the image is not cached.
     */
    public static Bitmap get(String url) {
        return url == null ? null : cache.get(url);
    }

    public static void add(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            cache.put(url, bitmap);
        }
    }
}
