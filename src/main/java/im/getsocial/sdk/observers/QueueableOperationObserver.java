package im.getsocial.sdk.observers;

import im.getsocial.sdk.operation.OperationBase;

/**
 * Also hears when the operation was queued for a later retry instead of ending.
 */
public abstract class QueueableOperationObserver extends OperationObserver {
    public QueueableOperationObserver(boolean onUiThread) {
        super(onUiThread);
    }

    protected abstract void onQueue(OperationBase operation);

    public void callOnQueue(final OperationBase operation) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onQueue(operation);
            }
        });
    }
}
