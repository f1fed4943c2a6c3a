package im.getsocial.sdk.operation;

/**
 * An operation that is sent once; failures are reported, not retried.
 */
public abstract class Operation extends OperationBase {
}
