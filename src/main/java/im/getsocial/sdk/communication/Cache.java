package im.getsocial.sdk.communication;

import android.content.Context;

import im.getsocial.sdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Answers kept on disk in the app's cache dir, one file per key (a request path such as
 * "users/<guid>").
 */
public class Cache {
    private static final String TAG = "Cache";
    private static Cache singleton;
    private final File dir;

    private Cache(Context context) {
        dir = new File(context.getCacheDir(), "getsocial");
        dir.mkdirs();
    }

    public static synchronized Cache getInstance(Context context) {
        if (singleton == null) {
            singleton = new Cache(context.getApplicationContext());
        }
        return singleton;
    }

    /**
     * Null until getInstance(Context) has run once.
     */
    public static synchronized Cache getInstance() {
        return singleton;
    }

    /**
     * Stores the data under the key, replacing an older entry. The tag (may be null) is not used
     * for lookups.
     */
    public synchronized void cache(String key, String tag, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(file(key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e, "Not cached: " + key);
        }
    }

    /**
     * The data stored under the key; null when there is none.
     */
    public synchronized byte[] get(String key) {
        File file = file(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                for (int n; read < data.length && (n = in.read(data, read, data.length - read)) != -1; ) {
                    read += n;
                }
                return data;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e, "Cache entry unreadable: " + key);
            return null;
        }
    }

    /**
     * Drops every entry whose key starts with the prefix, e.g. "games/<guid>".
     */
    public synchronized void remove(String keyPrefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                if (URLDecoder.decode(file.getName(), "UTF-8").startsWith(keyPrefix)) {
                    file.delete();
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private File file(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
