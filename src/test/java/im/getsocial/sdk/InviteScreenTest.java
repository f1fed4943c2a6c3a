/*
 * Gives the device mail and SMS apps, switches to French, opens the invite view and reads the
 * SmartInvite list. Each row's first TextView must hold the English title, and tapping the Email
 * row should start a mail app with the game's subject and text.
 */
package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.UI.content.SmartInvite;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The invite screen in a language the game has no texts for: it lists the providers the device
 * can use under their English titles, and a tap invites with the game's English texts.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteScreenTest {
    @Test
    public void theInviteScreenListsTheProvidersAndATapInvites() {
        Game game = new Game();
        Game.addMessagingApps(game.activity);
        game.getSocial.setLanguage("fr");
        game.authenticate();

        game.getSocial.open(GetSocial.VIEW_INVITE);
        // Idling lets the screen build and lay out; the ListView has no child rows before layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The inner find limits the search to the SmartInvite subtree, so a ListView elsewhere in
        // the window is not picked.
        ListView list = Game.find(Game.find(game.activity.getWindow().getDecorView(), SmartInvite.class), ListView.class);
        // Two rows, because addMessagingApps gave the device exactly a mailto app and SMS.
        assertEquals(2, list.getChildCount());
        assertEquals("Email", Game.views(list.getChildAt(0), TextView.class).get(0).getText().toString());
        assertEquals("SMS", Game.views(list.getChildAt(1), TextView.class).get(0).getText().toString());

        // Position 0 is the Email row checked above.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent email = game.nextStartedApp();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Play Game testgame with me", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The link ends with the game guid, characters 20-39 of KEY.
        assertEquals(" invites you to play Game testgame: http://127.0.0.1:" + Game.backend.getPort() + "/invites/games/testgame000000000001",
                email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
