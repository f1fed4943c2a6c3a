package im.getsocial.sdk;

/**
 * Callback interface allowing to receive invite friends callbacks from Getsocial SDK. For unity.
 */
public interface UnityInviteFriendsObserver {

    /**
     * Called when "Invite Friends" action has been made by user.
     */
    void onInviteFriendsIntent();

    /**
     * @param n int number of people invited.
     */
    void onInvitedFriends(int n);
}
