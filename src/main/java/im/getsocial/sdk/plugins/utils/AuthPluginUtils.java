package im.getsocial.sdk.plugins.utils;

/**
 * Keys of the info map passed to GetSocial.verifyUserIdentity.
 */
public class AuthPluginUtils
{
    /**
     * The player's id in the game's own system. When the info map holds this key, the user is
     * linked on the provider under this id (instead of the provider's "userId" or "id"), and the
     * SDK reports the id as the player's external id.
     *
     * Example: info.put(AuthPluginUtils.KEY_EXTERNAL_USER_ID, "player-42");
     */
    public static final String KEY_EXTERNAL_USER_ID = "external_user_id";
}
