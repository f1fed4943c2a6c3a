/*
 * Adapts a Unity-side UnityInviteFriendsObserver to GetSocial.InviteFriendsListener, passing both
 * invite callbacks unchanged to the observer given at construction.
 */
package im.getsocial.sdk;

public class UnityInviteFriendsWrapper implements GetSocial.InviteFriendsListener {
    private UnityInviteFriendsObserver observer;

    public UnityInviteFriendsWrapper(UnityInviteFriendsObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onInviteFriendsIntent()
    {
        observer.onInviteFriendsIntent();
    }

    @Override
    public void onInvitedFriends(int n)
    {
        observer.onInvitedFriends(n);
    }
}
