package im.getsocial.sdk.observers;

import android.os.Handler;
import android.os.Looper;

/**
 * The thread rule of the observers: with the UI-thread flag a callback runs on the main thread
 * (posted unless already there), without it on the reporting thread.
 */
final class MainThread {
    private static Handler handler;

    private MainThread() {
    }

    static void deliver(boolean onUiThread, Runnable callback) {
        if (!onUiThread || Looper.myLooper() == Looper.getMainLooper()) {
            callback.run();
        } else {
            synchronized (MainThread.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
            handler.post(callback);
        }
    }
}
