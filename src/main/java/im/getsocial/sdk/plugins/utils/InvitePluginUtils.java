package im.getsocial.sdk.plugins.utils;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.util.Log;

public class InvitePluginUtils
{
    private static final String TAG = "Invite";

    /**
     * The observer of an invite through the given plugin: it tells the game's
     * GetSocial.InviteFriendsListener (when one is set) that a channel was opened and how many
     * friends were invited, and logs each outcome with the provider and the source.
     */
    public static InvitePlugin.InviteFriendsObserver createInviteFriendsObserverForProvider(InvitePlugin plugin, final PluginUtils.Source source)
    {
        final String provider = PluginManager.getInstance().getProviderForPlugin(plugin);
        return new InvitePlugin.InviteFriendsObserver()
        {
            @Override
            public void onClicked()
            {
                Log.d(TAG, "Invite opened, provider " + provider + ", source " + source);
                GetSocial.InviteFriendsListener listener = GetSocial.getInstance().getInviteFriendsListener();
                if (listener != null) {
                    listener.onInviteFriendsIntent();
                }
            }

            @Override
            public void onError(Exception e)
            {
                Log.e(TAG, e, "Invite failed, provider " + provider + ", source " + source);
            }

            @Override
            public void onComplete(int numberOfInvitedFriends)
            {
                Log.d(TAG, "Invited " + numberOfInvitedFriends + " friends, provider " + provider + ", source " + source);
                GetSocial.InviteFriendsListener listener = GetSocial.getInstance().getInviteFriendsListener();
                if (listener != null) {
                    listener.onInvitedFriends(numberOfInvitedFriends);
                }
            }
        };
    }
}
