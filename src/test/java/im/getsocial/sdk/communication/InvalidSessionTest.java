package im.getsocial.sdk.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * A server that no longer knows the session answers 401; the SDK then makes a new session, puts
 * the game back (with its working key, though a wrong one was refused since), verifies the player
 * again, and later requests go through.
 */
@RunWith(RobolectricTestRunner.class)
public class InvalidSessionTest {

    @Test
    public void rejectedSessionIsRebuilt() throws Exception {
        Game game = new Game().authenticate().signIn("returning", "Returning");
        final Session session = Session.getInstance();
        final String oldSession = session.get(Session.Entity.Type.SESSION).getGuid();
        try {
            game.getSocial.authenticateGame("a key too short");
            fail("a short key was taken");
        } catch (IllegalArgumentException expected) {
        }

        // A restarted server has forgotten every session.
        int port = Game.backend.getPort();
        Game.backend.stop();
        Game.backend = BackendServer.start(port);

        final boolean[] failed = new boolean[1];
        game.getSocial.getLastSave(new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        Game.waitFor("the refused request's failure", () -> failed[0]);
        Game.waitFor("a new session with the player verified again", () -> {
            Session.Entity current = session.get(Session.Entity.Type.SESSION);
            return current != null && !oldSession.equals(current.getGuid()) && session.has(Session.Entity.Type.USER)
                    && game.getSocial.isUserAuthenticated();
        });
        assertEquals(Game.KEY.substring(20), session.get(Session.Entity.Type.GAME).getGuid());

        game.getSocial.save("after the restart");
        game.waitForLastSave("after the restart");
    }
}
