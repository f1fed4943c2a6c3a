package im.getsocial.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utilities {
    private static final String TAG = "Utilities";

    private Utilities() {
    }

    /**
     * Turns design sizes into pixels. The factor comes from the configuration's scale mode and
     * scale factor: pixel perfect uses the scale factor alone, fixed ratio fits a 320-unit short
     * side into the window, any other mode scales by the display density. The window is the
     * activity's size (the display's for other contexts), or the configuration's preferred window
     * size where that is set and smaller.
     */
    public static class Scaler {
        private static final float FIXED_RATIO_SHORT_SIDE = 320f;

        private final float factor;

        public Scaler(Context context) {
            Configuration configuration = GetSocial.getInstance().getConfiguration();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // The layer sits in the activity's content view, below any status or action bar.
            View decorView = context instanceof Activity ? ((Activity) context).getWindow().peekDecorView() : null;
            View contentView = decorView == null ? null : decorView.findViewById(android.R.id.content);
            if (contentView != null && contentView.getWidth() > 0 && contentView.getHeight() > 0) {
                width = contentView.getWidth();
                height = contentView.getHeight();
            }
            int windowWidth = configuration.getPreferredWindowWidth() > 0 ? Math.min(configuration.getPreferredWindowWidth(), width) : width;
            int windowHeight = configuration.getPreferredWindowHeight() > 0 ? Math.min(configuration.getPreferredWindowHeight(), height) : height;
            // Screen sizes its panel and pages from these; it builds a Scaler first.
            im.getsocial.sdk.UI.Screen.windowWidth = windowWidth;
            im.getsocial.sdk.UI.Screen.windowHeight = windowHeight;

            switch (configuration.getScaleMode()) {
                case GetSocial.SCALE_MODE_PIXEL_PERFECT:
                    factor = configuration.getScaleFactor();
                    break;
                case GetSocial.SCALE_MODE_FIXED_RATIO:
                    factor = configuration.getScaleFactor() * Math.min(windowWidth, windowHeight) / FIXED_RATIO_SHORT_SIDE;
                    break;
                default:
                    factor = configuration.getScaleFactor() * metrics.density;
                    break;
            }
        }

        public int scale(int value) {
            return Math.round(value * factor);
        }

        public int scale(float value) {
            return Math.round(value * factor);
        }
    }

    /**
     * Applies typeface, size (design units, scaled), colour and stroke (drawn as a shadow). A null
     * style changes nothing.
     */
    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        if (textStyle == null) {
            return;
        }
        Scaler scaler = new Scaler(textView.getContext());
        if (textStyle.getTypeface() != null) {
            textView.setTypeface(textStyle.getTypeface());
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scale(textStyle.getTextSize()));
        textView.setTextColor(textStyle.getTextColor());
        if (textStyle.getStrokeSize() > 0) {
            textView.setShadowLayer(scaler.scale(textStyle.getStrokeSize()), scaler.scale(textStyle.getStrokeXOffset()),
                    scaler.scale(textStyle.getStrokeYOffset()), textStyle.getStrokeColor());
        }
    }

    /**
     * Loads an image from the class path, e.g. "/assets/getsocial/close.png"; null when missing.
     */
    public static Bitmap getBitmapFromAsset(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = Utilities.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes with subsampling: with cover true both sides stay at least width x height, with
     * false the image fits inside it. Null when the data cannot be decoded.
     */
    public static Bitmap getBitmapFromBlob(byte[] data, int width, int height, boolean cover) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = sampleSize(options, width, height, cover);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * As getBitmapFromBlob, from a file.
     */
    public static Bitmap getBitmapFromPath(String path, int width, int height, boolean cover) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options, width, height, cover);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options bounds, int width, int height, boolean cover) {
        int sample = 1;
        if (width > 0 && height > 0 && bounds.outWidth > 0 && bounds.outHeight > 0) {
            if (cover) {
                while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
            } else {
                while (bounds.outWidth / sample > width || bounds.outHeight / sample > height) {
                    sample *= 2;
                }
            }
        }
        return sample;
    }

    /**
     * Writes the image as a PNG to the app's external cache dir, which other apps can read, and
     * returns its file Uri for EXTRA_STREAM. Null for a null image or when it cannot be written.
     */
    public static Uri getUriForBitmap(Context context, Bitmap bitmap) {
        File dir = context.getExternalCacheDir();
        if (bitmap == null || dir == null) {
            return null;
        }
        File file = new File(dir, "getsocial_share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e, "Image not written");
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Short English text for the time from then to now (both in ms), e.g. "5 min ago".
     */
    public static String getRelativeTime(long then, long now) {
        long seconds = (now - then) / 1000;
        if (seconds < 60) {
            return "just now";
        } else if (seconds < 3600) {
            return seconds / 60 + " min ago";
        } else if (seconds < 86400) {
            return seconds / 3600 + " h ago";
        } else if (seconds < 30 * 86400L) {
            return seconds / 86400 + (seconds < 2 * 86400 ? " day ago" : " days ago");
        } else if (seconds < 365 * 86400L) {
            return seconds / (30 * 86400L) + (seconds < 60 * 86400L ? " month ago" : " months ago");
        }
        return seconds / (365 * 86400L) + (seconds < 730 * 86400L ? " year ago" : " years ago");
    }

    /**
     * UTF-8 URL encoding with spaces as %20; null gives "".
     */
    public static String urlEncode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
