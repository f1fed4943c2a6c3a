/*
 * Verifies Ann and records each identity observer call in a list. A session observer starts a
 * second verify when the first reaches the verifying state, and that verify is expected to fail.
 * Clearing the identity should then add a null entry and leave the user unauthenticated.
 */
package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import im.getsocial.sdk.plugins.AuthPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Verifying and clearing the player's identity, as the identity observer reports them; a verify
 * while another runs is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    @Test
    public void verifyAndClearReachTheIdentityObserver() {
        final Game game = new Game().authenticate();
        final List<GetSocial.UserIdentityObserver.UserIdentity> identities = Collections.synchronizedList(new ArrayList<GetSocial.UserIdentityObserver.UserIdentity>());
        game.getSocial.setUserIdentityObserver(identity -> identities.add(identity));

        // a second verify while the first is under way
        final Exception[] refused = new Exception[1];
        UserSession.getInstance().addUserSessionObserver(session -> {
            // The null check starts the nested verify only once, not on every later verifying
            // state.
            if (session.getState() == UserSession.State.verifying && refused[0] == null) {
                Map<String, String> info = new HashMap<String, String>();
                info.put("external_user_id", "other");
                game.getSocial.verifyUserIdentity("test", info, new AuthPlugin.VerifyIdentityObserver() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Exception e) {
                        refused[0] = e;
                    }
                });
            }
        });
        // Clears any identities reported before this point, so index 0 is Ann's.
        identities.clear();
        game.signIn("identity-ann", "Ann");
        // signIn returns only when Ann is verified, and by then the refused verify must have
        // reported its error with this message.
        assertEquals("Illegal state exception", refused[0].getMessage());
        Game.waitFor("the identity", () -> identities.size() == 1);
        assertEquals(Game.userGuid(), identities.get(0).getGuid());
        assertEquals("Ann", identities.get(0).getDisplayName());

        final boolean[] cleared = new boolean[1];
        game.getSocial.clearUserIdentity("test", null, () -> cleared[0] = true);
        // Both the completion callback and the second identity call must arrive before the
        // assertions.
        Game.waitFor("the identity cleared", () -> cleared[0] && identities.size() == 2);
        // A clear reaches the observer as a null identity.
        assertNull(identities.get(1));
        assertEquals(false, game.getSocial.isUserAuthenticated());
    }
}
