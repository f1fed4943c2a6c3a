/*
 * Signs in a test player, then asks GetSocial.getGuid for his provider id and for one never
 * linked, expecting his guid and null. A GetUser for an unknown guid must make Game.send return
 * false. The guid helper turns the callback API into a blocking call by polling a flag.
 */
package im.getsocial.sdk.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Looking players up: a provider's user id gives the linked player's guid, an unknown one null;
 * an unknown guid is refused and ends in failure.
 */
@RunWith(RobolectricTestRunner.class)
public class GetGuidTest {

    @Test
    public void providerIdsAndGuidsAreLookedUp() {
        Game game = new Game().authenticate().signIn("linked-42", "Linked");
        assertEquals(Game.userGuid(), guid(game.getSocial, "linked-42"));
        assertNull(guid(game.getSocial, "never-linked"));

        GetUser getUser = new GetUser();
        getUser.guid = "nosuchuser0000000000";
        assertFalse(Game.send(getUser));
    }

    private static String guid(GetSocial getSocial, String providerUserId) {
        final String[] guid = new String[1];
        // The separate flag tells "answered with null" apart from "not answered yet", since null
        // is the expected answer for an unlinked id.
        final boolean[] done = new boolean[1];
        getSocial.getGuid("test", providerUserId, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                guid[0] = data;
                done[0] = true;
            }

            @Override
            public void onFailure() {
                // Any failure answer fails the test, even for the unlinked id.
                fail("getGuid failed");
            }
        });
        Game.waitFor("the guid of " + providerUserId, () -> done[0]);
        return guid[0];
    }
}
