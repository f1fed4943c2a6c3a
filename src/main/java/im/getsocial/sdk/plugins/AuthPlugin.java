package im.getsocial.sdk.plugins;

import android.content.Context;

/**
 * Links an identity provider of the game (a social SDK, say) to GetSocial.
 */
public abstract class AuthPlugin extends Plugin
{
    /**
     * Gets proof of the player's identity from the provider and reports it to the callback.
     *
     * @param allowInteractivity false when no login UI may be shown
     */
    public abstract void verifyIdentity(Context context, VerifyIdentityObserver callback, boolean allowInteractivity);

    /**
     * Logs out of the provider. Must always end with {@link ClearIdentityObserver#onComplete()}:
     * clearing the user identity waits for every auth plugin.
     */
    public abstract void clearIdentity(Context context, ClearIdentityObserver callback);

    public interface VerifyIdentityObserver
    {
        void onComplete();

        /**
         * @param e a GetSocialApiException for a server refusal, otherwise any exception
         */
        void onError(Exception e);
    }

    public interface ClearIdentityObserver
    {
        void onComplete();
    }
}
