package im.getsocial.sdk.observers;

import im.getsocial.sdk.operation.OperationBase;

/**
 * Hears how an operation ended. Constructed with true, the callbacks run on the UI thread;
 * with false, on the thread that reports.
 */
public abstract class OperationObserver {
    private final boolean onUiThread;

    public OperationObserver(boolean onUiThread) {
        this.onUiThread = onUiThread;
    }

    protected abstract void onSuccess(OperationBase operation);

    protected abstract void onFailure(OperationBase operation);

    public void callOnSuccess(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(operation);
            }
        });
    }

    public void callOnFailure(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(operation);
            }
        });
    }

    void deliver(Runnable callback) {
        MainThread.deliver(onUiThread, callback);
    }
}
