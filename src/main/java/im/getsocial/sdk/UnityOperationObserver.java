package im.getsocial.sdk;

/**
 * Interface which allows to handle result of an operation.
 */
public interface UnityOperationObserver {
    /**
     * Callback method which is called when the operation succeeds
     *
     * @param result wrapped result of the operation
     */
    void onSuccess(UnityStringWrapper result);

    /**
     * Callback method which is called when the operation fails
     */
    void onFailure();
}
