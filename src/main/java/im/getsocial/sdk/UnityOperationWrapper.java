/*
 * Adapts a UnityOperationObserver to GetSocial.OperationObserver, passing failures straight
 * through and wrapping each success string in a UnityStringWrapper first.
 */
package im.getsocial.sdk;

public class UnityOperationWrapper implements GetSocial.OperationObserver {
    private UnityOperationObserver observer;

    public UnityOperationWrapper(UnityOperationObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onFailure() {
        observer.onFailure();
    }

    @Override
    public void onSuccess(String s) {
        observer.onSuccess(new UnityStringWrapper(s));
    }
}
