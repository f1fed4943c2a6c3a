package im.getsocial.sdk.observers;

import im.getsocial.sdk.Session;

/**
 * Hears each put and removal of a Session entity; "after" is null for a removal.
 */
public abstract class EntityChangedObserver {
    private final boolean onUiThread;

    public EntityChangedObserver(boolean onUiThread) {
        this.onUiThread = onUiThread;
    }

    protected abstract void onEntityChanged(Session.Entity.Type type, Session.Entity before, Session.Entity after);

    public void callOnEntityChanged(final Session.Entity.Type type, final Session.Entity before, final Session.Entity after) {
        MainThread.deliver(onUiThread, new Runnable() {
            @Override
            public void run() {
                onEntityChanged(type, before, after);
            }
        });
    }
}
