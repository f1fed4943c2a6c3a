/*
 * Takes a screenshot first, then postScreenshot opens PostView, whose preview must show it; the
 * test writes a text, sends, and waits until the feed is the top page with one row carrying the
 * text and, later, the image. top returns the last shown ContentView, or null, so the waits can
 * poll before any page is up.
 */
package im.getsocial.sdk.UI.content;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A screenshot posted through PostView: postScreenshot opens the feed with PostView on top; the
 * player writes a text and sends, and is back on the feed, which shows the post with its image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PostViewTest {

    @Test
    public void aScreenshotPostShowsInTheFeed() {
        Game game = new Game().authenticate().signIn("ann", "Ann");
        game.getSocial.takeScreenshot();
        game.getSocial.postScreenshot(Collections.singletonMap(GetSocial.PROPERTY_TAGS, "shots"));
        Game.waitFor("the post view", () -> top(game) instanceof PostView);
        PostView postView = (PostView) top(game);
        // The preview already holds the screenshot as a bitmap before anything is sent.
        assertTrue(Game.views(postView, ImageView.class).get(0).getDrawable() instanceof BitmapDrawable);

        Game.views(postView, EditText.class).get(0).setText("my level");
        Game.views(postView, AssetButton.class).get(0).performClick();
        // Sending leaves PostView, so the feed becomes the top page again.
        Game.waitFor("the feed with the post", () -> top(game) instanceof Activities && FeedTest.rows(game).size() == 1);
        assertTrue(FeedTest.texts(FeedTest.rows(game).get(0)).contains("|my level|"));
        // The image arrives after the text, so it gets its own wait.
        Game.waitFor("its image", () -> FeedTest.hasImage(FeedTest.rows(game).get(0)));
    }

    private static ContentView top(Game game) {
        List<ContentView> pages = game.shown(ContentView.class);
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }
}
