package im.getsocial.sdk.observers;

/**
 * Told by a Resource after each change. With onUiThread true the callback runs on the main thread:
 * at once when the caller is already there, otherwise posted to the main looper.
 */
public abstract class ResourceChangedObserver {
    private final boolean onUiThread;

    public ResourceChangedObserver(boolean onUiThread) {
        this.onUiThread = onUiThread;
    }

    protected abstract void onResourceChanged();

    public void callOnResourceChanged() {
        MainThread.deliver(onUiThread, new Runnable() {
            @Override
            public void run() {
                onResourceChanged();
            }
        });
    }
}
