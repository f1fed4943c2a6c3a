/*
 * Checks authenticateGame in three stages: a key of the wrong length is refused at once, an
 * attempt made offline against a port with no listener reports no success, and after the real API
 * address is restored, connectivity broadcasts complete the authentication. The identity observer
 * serves as the sign that the offline attempt has run, and the success counter is read again at
 * the end to show one success despite repeated broadcasts and a later put of the same game.
 */
package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * authenticateGame: the key gives the session its game, and the host hears of success once, also
 * when the game starts offline and authentication completes on the first online broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAuthenticationTest {

    @Test
    public void keyMakesSessionAndGameAndSuccessIsReportedOnce() throws Exception {
        Game game = new Game();
        try {
            // KEY has 40 characters, so substring(1) leaves 39; the call must throw before it uses
            // the observer, which is why null is passed.
            game.getSocial.authenticateGame(Game.KEY.substring(1), null);
            fail("a 39-character key was taken");
        } catch (IllegalArgumentException expected) {
        }

        String api = System.getProperty("getsocial.api");
        // Binding port 0 and closing the socket yields a free local port that nothing listens on,
        // so every API request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("getsocial.api", "http://127.0.0.1:" + closed.getLocalPort() + "/api/v24/");
        // EXTRA_NO_CONNECTIVITY set to true reports the device as offline.
        Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        offline.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        game.activity.sendBroadcast(offline);
        final AtomicInteger identities = new AtomicInteger();
        game.getSocial.setUserIdentityObserver(identity -> identities.incrementAndGet());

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
        // The identity observer being called is the signal that the offline attempt is over.
        Game.waitFor("the offline attempt", () -> identities.get() > 0);
        assertEquals(0, successes.get());

        // The real address must be back before the broadcasts, or the retry would reach the closed
        // port again.
        System.setProperty("getsocial.api", api);
        // Two online broadcasts in a row check that a repeated broadcast does not report a second
        // success.
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Game.waitFor("game authentication", () -> successes.get() > 0);

        Session session = Session.getInstance();
        assertTrue(session.has(Session.Entity.Type.SESSION));
        // KEY characters 20-39 are the game guid and characters 0-19 are the secret.
        assertEquals(Game.KEY.substring(20), session.get(Session.Entity.Type.GAME).getGuid());
        assertEquals(Game.KEY.substring(0, 20), session.get(Session.Entity.Type.GAME).getSecret());
        assertTrue(game.getSocial.isGameAuthenticated());

        // A later put of the same game (as a connectivity broadcast does) checks it again without
        // telling the host again.
        session.put(Session.Entity.Type.GAME, Game.KEY.substring(20), Game.KEY.substring(0, 20));
        // Waiting on a time condition keeps the main looper running for 1.5 seconds, so any late
        // callback arrives before the count is checked.
        long until = System.currentTimeMillis() + 1500;
        Game.waitFor("later checks", () -> System.currentTimeMillis() > until);
        assertEquals(1, successes.get());
    }
}
