package im.getsocial.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * save and getLastSave: the text goes to the server under the player's credentials and comes back
 * to the host on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    @Test
    public void lastSaveReturnsSavedTextOnMainThread() {
        Game game = new Game().authenticate().signIn("saver", "Saver");
        game.getSocial.save("level 3, 120 coins");
        game.waitForLastSave("level 3, 120 coins");
    }
}
