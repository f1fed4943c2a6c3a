package im.getsocial.sdk.operation;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.observers.OperationObserver;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A unit of SDK work. OperationHandler prepares it and runs execute() on its looper; requests go
 * to the communicator pool. The observer hears the outcome with this operation.
 */
public abstract class OperationBase {
    protected OperationHandler operationHandler;
    protected Session session;
    protected ThreadPoolExecutor communicator;
    private OperationObserver observer;

    public void setObserver(OperationObserver observer) {
        this.observer = observer;
    }

    protected OperationObserver getObserver() {
        return observer;
    }

    public void prepare(OperationHandler operationHandler, Session session, ThreadPoolExecutor communicator) {
        this.operationHandler = operationHandler;
        this.session = session;
        this.communicator = communicator;
    }

    public abstract void execute();

    protected void callObserversOnSuccess() {
        if (observer != null) {
            observer.callOnSuccess(this);
        }
    }

    protected void callObserversOnFailure() {
        if (observer != null) {
            observer.callOnFailure(this);
        }
    }
}
