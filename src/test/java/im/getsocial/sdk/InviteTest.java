package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.InviteProvider;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Invites through the API: the built-in e-mail and SMS channels open their apps with the game's
 * subject and text, and the invite listener hears of each; a provider's data URI carries the
 * subject and text URL-encoded; an invite before the game is known is reported as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    @Test
    public void emailAndSmsInvitesOpenTheirAppsAndTellTheListener() throws Exception {
        Game game = new Game();
        // Before the game is authenticated there is no game info to invite with.
        final Exception[] error = new Exception[1];
        PluginManager.getInstance().sendInvite(game.activity, PluginManager.getInstance().findPluginForProvider("email", InvitePlugin.class),
                "Join me", "Play with me", null, new InvitePlugin.InviteFriendsObserver() {
            @Override
            public void onClicked() {
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }

            @Override
            public void onComplete(int numberOfInvitedFriends) {
            }
        });
        Game.waitFor("the invite's error without game info", () -> error[0] != null);
        game.authenticate();
        final int[] told = new int[1];
        game.getSocial.setInviteFriendsListener(new GetSocial.InviteFriendsListener() {
            @Override
            public void onInviteFriendsIntent() {
                told[0]++;
            }

            @Override
            public void onInvitedFriends(int numberOfInvitedFriends) {
            }
        });

        game.getSocial.inviteFriendsUsingProvider("email", "Join me", "Play with me", null);
        Intent email = game.nextStartedApp();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("Join me", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", email.getStringExtra(Intent.EXTRA_TEXT));
        Game.waitFor("the listener told of the e-mail", () -> told[0] == 1);

        game.getSocial.inviteFriendsUsingProvider("sms", "Join me", "Play with me", null);
        Intent sms = game.nextStartedApp();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Play with me", sms.getStringExtra("sms_body"));
        Game.waitFor("the listener told of the SMS", () -> told[0] == 2);

        // A provider the backend gives a data URI gets the subject and text into it whole.
        CheckGameInfo info = new CheckGameInfo();
        Game.send(info);
        info.inviteProviders = new ResourceFactory<InviteProvider>(InviteProvider.class, new JSONObject().put("uri", "invite_providers/chatapp")
                .put("data", new JSONObject().put("provider", "chatapp").put("properties", new JSONObject().put("action", Intent.ACTION_VIEW)
                .put("data", "chatapp://send?subject=[APP_INVITE_SUBJECT]&text=[APP_INVITE_TEXT]"))));
        PluginManager.getInstance().registerInvitePlugins(info);
        game.getSocial.inviteFriendsUsingProvider("chatapp", "Join me", "Play & win at [APP_NAME]", null);
        Uri data = game.nextStartedApp().getData();
        assertEquals("Join me", data.getQueryParameter("subject"));
        assertEquals("Play & win at Game testgame", data.getQueryParameter("text"));
    }
}
