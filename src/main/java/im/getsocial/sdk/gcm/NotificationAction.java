package im.getsocial.sdk.gcm;

/**
 * What a push notification does once the app has been opened from it. Each kind of push has its
 * own subclass; the payload names the kind, the user it was addressed to and its arguments (see
 * GetSocialGcmBroadcastObserver).
 */
public abstract class NotificationAction {
    protected static final String TAG = "NotificationAction";

    /**
     * The guid of the user the push was addressed to.
     */
    protected String userGuid;

    /**
     * Stores the user guid, then hands the arguments to readArgs.
     *
     * @throws IllegalArgumentException when the arguments do not fit the action
     */
    public NotificationAction(String userGuid, String... args) throws IllegalArgumentException {
        this.userGuid = userGuid;
        readArgs(args);
    }

    protected abstract void readArgs(String... args) throws IllegalArgumentException;

    public abstract void perform();
}
