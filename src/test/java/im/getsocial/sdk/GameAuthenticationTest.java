package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * authenticateGame: the key gives the session its game, and the host hears of success once.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAuthenticationTest {

    @Test
    public void keyMakesSessionAndGameAndSuccessIsReportedOnce() {
        Game game = new Game();
        try {
            game.getSocial.authenticateGame(Game.KEY.substring(1), null);
            fail("a 39-character key was taken");
        } catch (IllegalArgumentException expected) {
        }

        final AtomicInteger successes = new AtomicInteger();
        game.getSocial.authenticateGame(Game.KEY, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                successes.incrementAndGet();
            }

            @Override
            public void onFailure() {
                fail("game authentication failed");
            }
        });
        Game.waitFor("game authentication", () -> successes.get() > 0);

        Session session = Session.getInstance();
        assertTrue(session.has(Session.Entity.Type.SESSION));
        assertEquals(Game.KEY.substring(20), session.get(Session.Entity.Type.GAME).getGuid());
        assertEquals(Game.KEY.substring(0, 20), session.get(Session.Entity.Type.GAME).getSecret());
        assertTrue(game.getSocial.isGameAuthenticated());

        // A later put of the same game (as a connectivity broadcast does) checks it again without
        // telling the host again.
        session.put(Session.Entity.Type.GAME, Game.KEY.substring(20), Game.KEY.substring(0, 20));
        long until = System.currentTimeMillis() + 1500;
        Game.waitFor("later checks", () -> System.currentTimeMillis() > until);
        assertEquals(1, successes.get());
    }
}
