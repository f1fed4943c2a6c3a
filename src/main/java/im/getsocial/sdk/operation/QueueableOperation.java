package im.getsocial.sdk.operation;

import im.getsocial.sdk.communication.Communication;
import im.getsocial.sdk.communication.GetSocialCommunication;
import im.getsocial.sdk.observers.CommunicationObserver;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.observers.QueueableOperationObserver;
import im.getsocial.sdk.util.Log;

import org.json.JSONException;

/**
 * An operation that can wait in the Queue and be sent again later, also after a restart. The
 * Queue rebuilds it through its public no-argument constructor and deserialize(); its type number
 * must be listed in Queue.
 */
public abstract class QueueableOperation extends Operation {
    public abstract int getOperationType();

    public abstract String serialize() throws JSONException;

    public abstract void deserialize(String serializedOperation) throws JSONException;

    /**
     * Puts this operation in the Queue and tells a QueueableOperationObserver's onQueue. An
     * operation that cannot be serialized is reported as failed instead.
     */
    protected void queue() {
        try {
            Queue.getInstance().add(getOperationType(), serialize());
        } catch (JSONException e) {
            Log.e("QueueableOperation", e, "Not queued: " + getClass().getSimpleName());
            callObserversOnFailure();
            return;
        }
        OperationObserver observer = getObserver();
        if (observer instanceof QueueableOperationObserver) {
            ((QueueableOperationObserver) observer).callOnQueue(this);
        }
    }

    /**
     * Sends the request on the operation's own thread, so queueable operations reach the server in
     * the order they were sent: a 2xx answer is a success, any other answer a failure, and no
     * answer puts this operation back in the Queue.
     */
    protected void send(GetSocialCommunication communication) {
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                if (communication.getResponseCode() / 100 == 2) {
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                queue();
            }
        });
        communication.run();
    }
}
