/*
 * Posts three activities with different tags and images as one player, then opens the feed for one
 * tag and checks order, images and the like toggle; a last feed, for a tag nobody used, shows its
 * placeholder. The static helpers are shared with the other content tests: post blocks until the
 * observer answers and requires success, rows reads the first shown feed page, and texts joins
 * every TextView between bars so a whole text can be matched exactly.
 */
package im.getsocial.sdk.UI.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.Like;
import im.getsocial.sdk.UI.components.Likes;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The feed: posts made with postActivity (with and without an image) show in the feed of their
 * tags, newest first; the heart of a row likes it. A tall window keeps all rows on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FeedTest {

    @Test
    public void postsShowNewestFirstInTheirTagsFeedAndTheHeartLikes() {
        // Authenticated, but no player is signed in yet.
        Game game = new Game().authenticate();
        String[] result = new String[1];
        game.getSocial.postActivity("nobody", null, "feed", observer(result));
        // The result is read right after the call, so the failure must be reported before
        // postActivity returns.
        assertEquals("no player: failure at once", "failure", result[0]);

        game.signIn("ann", "Ann");
        post(game, "plain", null, "feed");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 30 PNG, so the posted image has bytes a decoder can read.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two tags, one of them "feed", so this post must show in the feed for "feed", while
        // "elsewhere" must not.
        post(game, "picture", png.toByteArray(), "other,feed");
        post(game, "elsewhere", null, "other");

        game.getSocial.open(GetSocial.VIEW_ACTIVITIES, Collections.singletonMap(GetSocial.PROPERTY_TAGS, "feed"));
        Game.waitFor("two rows", () -> rows(game).size() == 2);
        List<im.getsocial.sdk.UI.components.Activity> rows = rows(game);
        // Newest first: "picture" was posted after "plain".
        assertTrue(texts(rows.get(0)).contains("|picture|"));
        assertTrue(texts(rows.get(1)).contains("|plain|"));
        // The image loads after the text, so it gets its own wait.
        Game.waitFor("the picture", () -> hasImage(rows.get(0)));
        assertFalse(hasImage(rows.get(1)));

        Likes likes = Game.views(rows.get(1), Likes.class).get(0);
        // With no likes the count is GONE, not merely empty.
        assertEquals(View.GONE, likes.getVisibility());
        Game.views(rows.get(1), Like.class).get(0).performClick();
        Game.waitFor("one like", () -> likes.isShown() && likes.getText().toString().startsWith("1 "));
        // A second tap on the same heart takes the like back.
        Game.views(rows.get(1), Like.class).get(0).performClick();
        Game.waitFor("no like", () -> !likes.isShown());

        // A feed of tags nobody posted under shows its placeholder.
        game.getSocial.open(GetSocial.VIEW_ACTIVITIES, Collections.singletonMap(GetSocial.PROPERTY_TAGS, "none"));
        // The feed for "none" opens over the first one, so it is the second shown Activities page.
        Game.waitFor("the empty feed", () -> game.shown(Activities.class).size() == 2
                && Game.views(game.shown(Activities.class).get(1), EmptyView.class).get(0).isShown());
    }

    static void post(Game game, String text, byte[] image, String tags) {
        String[] result = new String[1];
        game.getSocial.postActivity(text, image, tags, observer(result));
        // Waits for either answer before asserting, so a failed post shows as a failed assertion
        // rather than a timeout.
        Game.waitFor("post " + text, () -> result[0] != null);
        assertEquals("success", result[0]);
    }

    private static GetSocial.OperationObserver observer(final String[] result) {
        return new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                result[0] = "success";
            }

            @Override
            public void onFailure() {
                result[0] = "failure";
            }
        };
    }

    static List<im.getsocial.sdk.UI.components.Activity> rows(Game game) {
        // Always the first shown feed page, even when another is open over it.
        return Game.views(game.shown(Activities.class).get(0), im.getsocial.sdk.UI.components.Activity.class);
    }

    /** All texts of a view, each between bars. */
    static String texts(View view) {
        // Texts start and end with a bar, so "|plain|" matches a whole text, not part of one.
        StringBuilder all = new StringBuilder("|");
        for (TextView text : Game.views(view, TextView.class)) {
            all.append(text.getText()).append('|');
        }
        return all.toString();
    }

    /** Whether the row shows a loaded activity image. */
    static boolean hasImage(View row) {
        for (ImageView image : Game.views(row, ImageView.class)) {
            // The activity image is told apart from the row's other images by CENTER_CROP and a
            // loaded BitmapDrawable; the first such image decides.
            if (image.getScaleType() == ImageView.ScaleType.CENTER_CROP && image.getDrawable() instanceof BitmapDrawable) {
                return image.isShown();
            }
        }
        return false;
    }
}
