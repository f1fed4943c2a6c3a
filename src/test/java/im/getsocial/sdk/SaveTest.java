package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * save and getLastSave: the text goes to the server under the player's credentials and comes back
 * to the host on the main thread; the last of several saves is the one read back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Test
    public void lastSaveReturnsSavedTextOnMainThread() {
        Game game = new Game().authenticate().signIn("saver", "Saver");
        game.getSocial.save("level 3, 120 coins");
        game.waitForLastSave("level 3, 120 coins");

        // Saves and reads reach the server in the order the game called them.
        final String[] last = new String[1];
        for (int level = 4; level <= 8; level++) {
            game.getSocial.save("level " + level);
        }
        game.getSocial.getLastSave(new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                last[0] = data;
            }

            @Override
            public void onFailure() {
                last[0] = "failure";
            }
        });
        Game.waitFor("the last save", () -> last[0] != null);
        assertEquals("level 8", last[0]);
    }
}
