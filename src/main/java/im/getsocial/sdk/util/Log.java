/*
 * Sends each of the twenty level-and-overload methods to one private log method with the matching
 * android.util.Log priority constant, which builds the text and prints it through
 * android.util.Log.println.
 */
package im.getsocial.sdk.util;

/**
 * android.util.Log with the default tag "GetSocial". Never throws; a null tag means the default
 * and a null message is logged as "null".
 */
public final class Log {
    /**
     * Used when the given tag is null and also when it is empty.
     */
    private static final String TAG = "GetSocial";

    /**
     * Static methods only; no instances.
     */
    private Log() {
    }

    public static void v(String msg) { log(android.util.Log.VERBOSE, null, null, msg); }
    public static void v(String tag, String msg) { log(android.util.Log.VERBOSE, tag, null, msg); }
    /**
     * Overloads without a tag log under the default tag.
     */
    public static void v(Throwable t, String msg) { log(android.util.Log.VERBOSE, null, t, msg); }
    public static void v(String tag, Throwable t, String msg) { log(android.util.Log.VERBOSE, tag, t, msg); }

    public static void d(String msg) { log(android.util.Log.DEBUG, null, null, msg); }
    public static void d(String tag, String msg) { log(android.util.Log.DEBUG, tag, null, msg); }
    public static void d(Throwable t, String msg) { log(android.util.Log.DEBUG, null, t, msg); }
    public static void d(String tag, Throwable t, String msg) { log(android.util.Log.DEBUG, tag, t, msg); }

    public static void i(String msg) { log(android.util.Log.INFO, null, null, msg); }
    public static void i(String tag, String msg) { log(android.util.Log.INFO, tag, null, msg); }
    public static void i(Throwable t, String msg) { log(android.util.Log.INFO, null, t, msg); }
    public static void i(String tag, Throwable t, String msg) { log(android.util.Log.INFO, tag, t, msg); }

    public static void w(String msg) { log(android.util.Log.WARN, null, null, msg); }
    public static void w(String tag, String msg) { log(android.util.Log.WARN, tag, null, msg); }
    public static void w(Throwable t, String msg) { log(android.util.Log.WARN, null, t, msg); }
    public static void w(String tag, Throwable t, String msg) { log(android.util.Log.WARN, tag, t, msg); }

    public static void e(String msg) { log(android.util.Log.ERROR, null, null, msg); }
    public static void e(String tag, String msg) { log(android.util.Log.ERROR, tag, null, msg); }
    public static void e(Throwable t, String msg) { log(android.util.Log.ERROR, null, t, msg); }
    public static void e(String tag, Throwable t, String msg) { log(android.util.Log.ERROR, tag, t, msg); }

    /**
     * For example, msg "boom" with an exception gives "boom", a newline, then the exception's
     * stack trace; msg null with no throwable gives "null".
     */
    private static void log(int priority, String tag, Throwable t, String msg) {
        // Any Throwable from building or printing the text is caught and dropped, so a logging
        // call can never fail the caller's code.
        try {
            String text = String.valueOf(msg);
            if (t != null) {
                text += '\n' + android.util.Log.getStackTraceString(t);
            }
            // println with an explicit priority lets every level share this one path.
            android.util.Log.println(priority, tag == null || tag.isEmpty() ? TAG : tag, text);
        } catch (Throwable ignored) {
        }
    }
}
