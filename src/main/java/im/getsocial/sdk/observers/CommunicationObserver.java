/*
 * Runs the end callbacks of one communication through MainThread.deliver. Built with true, they
 * run on the main thread; built with false, they run on the thread that reports the end.
 * Subclasses supply onComplete and onFailure, and reporting code reaches them through the public
 * call methods.
 */
package im.getsocial.sdk.observers;

import im.getsocial.sdk.communication.Communication;

/**
 * Hears the end of one exchange: onComplete for any HTTP answer (error statuses included),
 * onFailure when no answer came.
 */
public abstract class CommunicationObserver {
    /**
     * Fixed at construction, so both callbacks of one observer follow the same thread rule.
     */
    private final boolean onUiThread;

    public CommunicationObserver(boolean onUiThread) {
        this.onUiThread = onUiThread;
    }

    protected abstract void onComplete(Communication communication);

    protected abstract void onFailure(Communication communication);

    public void callOnComplete(final Communication communication) {
        MainThread.deliver(onUiThread, new Runnable() {
            @Override
            public void run() {
                onComplete(communication);
            }
        });
    }

    public void callOnFailure(final Communication communication) {
        MainThread.deliver(onUiThread, new Runnable() {
            @Override
            public void run() {
                onFailure(communication);
            }
        });
    }
}
