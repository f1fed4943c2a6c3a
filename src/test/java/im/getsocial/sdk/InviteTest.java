package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Invites through the API: the built-in e-mail and SMS channels open their apps with the game's
 * subject and text, and the invite listener hears of each.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    @Test
    public void emailAndSmsInvitesOpenTheirAppsAndTellTheListener() {
        Game game = new Game().authenticate();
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
    }
}
