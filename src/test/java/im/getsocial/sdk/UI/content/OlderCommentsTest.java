/*
 * Builds a post with 26 comments through SDK operations directly, without the UI, then opens the
 * post's detail from the feed and checks the comment rows before and after the bar is tapped. send
 * sets an observer, hands the operation to the OperationHandler and waits for its answer, so each
 * comment exists before the next is sent and before the screen opens.
 */
package im.getsocial.sdk.UI.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.GetActivities;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The detail of a post with more comments than a page: it shows the newest page, oldest first,
 * with the "load more comments" bar, which puts the older ones on top and then goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OlderCommentsTest {

    @Test
    public void theBarLoadsTheOlderComments() {
        Game game = new Game().authenticate().signIn("ann", "Ann");
        FeedTest.post(game, "long talk", null, null);
        // GetActivities on the game's guid fetches the feed; its first activity is the post just
        // made.
        GetActivities feed = new GetActivities();
        feed.target = Session.getInstance().get(Session.Entity.Type.GAME).getGuid();
        send(feed);
        // 26 comments, c0 to c25.
        for (int i = 0; i < 26; i++) {
            Discuss discuss = new Discuss();
            discuss.target = feed.activities.get(0).getActivityBasic().getGuid();
            discuss.comment = "c" + i;
            send(discuss);
        }

        game.getSocial.open(GetSocial.VIEW_ACTIVITIES);
        Game.waitFor("the post", () -> FeedTest.rows(game).size() == 1);
        FeedTest.rows(game).get(0).performClick();
        // More than two rows means the post and several comments have arrived.
        Game.waitFor("the comments", () -> rows(game).size() > 2);
        // The bar sits in row 0, the post's row.
        View bar = Game.views(rows(game).get(0), AssetButton.class).get(0);
        assertTrue(bar.isShown());
        // c1 follows the post directly, so the first page shows c1 to c25, 25 comments oldest
        // first, and only c0 is older.
        assertTrue(FeedTest.texts(rows(game).get(1)).contains("|c1|"));
        assertTrue(FeedTest.texts(rows(game).get(2)).contains("|c2|"));

        bar.performClick();
        // After the tap c0 comes before c1, and the bar is GONE since nothing older is left.
        Game.waitFor("the oldest comment", () -> FeedTest.texts(rows(game).get(1)).contains("|c0|"));
        assertTrue(FeedTest.texts(rows(game).get(2)).contains("|c1|"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** The rows of the detail page: the post, then its comments. */
    private static List<im.getsocial.sdk.UI.components.Activity> rows(Game game) {
        List<Activity> pages = game.shown(Activity.class);
        // Empty while no detail page is shown, so the waits can poll before it opens.
        return pages.isEmpty() ? java.util.Collections.emptyList() : Game.views(pages.get(0), im.getsocial.sdk.UI.components.Activity.class);
    }

    private static void send(OperationBase operation) {
        String[] result = new String[1];
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                result[0] = "success";
            }

            @Override
            protected void onFailure(OperationBase operation) {
                result[0] = "failure";
            }
        });
        OperationHandler.getInstance().sendOperation(operation);
        // Blocks until either callback, then requires success, so a failed comment stops the test
        // here.
        Game.waitFor("the operation", () -> result[0] != null);
        assertEquals("success", result[0]);
    }
}
