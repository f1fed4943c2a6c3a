/*
 * Drives one Game through several players in turn, each signIn switching who the SDK acts for, and
 * checks results only through the views it finds. Each step waits with Game.waitFor on a condition
 * over the shown pages instead of sleeping, because server answers arrive later. The helper top
 * picks the last shown page of a type, rows lists a page's Activity component rows, and described
 * finds a view by its content description. The last part reads an avatar's private bitmap by
 * reflection to tell which picture a reused list row draws.
 */
package im.getsocial.sdk.UI.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.components.Comments;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.Like;
import im.getsocial.sdk.UI.components.Likes;
import im.getsocial.sdk.UI.components.Notification;
import im.getsocial.sdk.operations.UploadAvatar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Another player opens a post from the feed, comments on it (the comment shows under it, the feed
 * counts it) and likes it; its owner's game hears the unread count when she is verified, she finds
 * both in Notifications, and a tap reads one and opens the post.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CommentTest {

    @Test
    public void aCommentShowsUnderThePostAndTheOwnerIsNotified() {
        Game game = new Game().authenticate().signIn("ann", "Ann");
        // Ann posts with no image and no tags; the feed opened below shows it as its only row.
        FeedTest.post(game, "hello", null, null);

        game.signIn("bob", "Bob");
        game.getSocial.open(GetSocial.VIEW_ACTIVITIES);
        Game.waitFor("the post", () -> FeedTest.rows(game).size() == 1);
        FeedTest.rows(game).get(0).performClick();
        // The detail counts as open only once it is the topmost ContentView and shows the post
        // itself as its one row; comments add rows after it.
        Game.waitFor("the detail", () -> top(game, ContentView.class) instanceof Activity && rows(top(game, ContentView.class)).size() == 1);

        Activity detail = top(game, Activity.class);
        Input input = Game.views(detail, Input.class).get(0);
        EditText field = Game.views(input, EditText.class).get(0);
        field.setText("nice one");
        Game.views(input, AssetButton.class).get(0).performClick();
        // Sending adds the comment as a second row, under the post.
        Game.waitFor("the comment", () -> rows(detail).size() == 2);
        assertTrue(FeedTest.texts(rows(detail).get(1)).contains("|Bob|nice one|"));
        assertEquals("", field.getText().toString());

        // Row 0 is the post, so this heart likes the post, not the comment.
        Game.views(rows(detail).get(0), Like.class).get(0).performClick();
        Likes likes = Game.views(rows(detail).get(0), Likes.class).get(0);
        // The likes count stays hidden while there are none, so its showing means the like was
        // stored.
        Game.waitFor("the like", () -> likes.isShown());
        game.getSocial.handleBackButtonPressed();
        // Back from the detail returns to the feed, whose row must now count the comment; the
        // count is the text before the first space.
        Game.waitFor("the feed counting the comment", () -> top(game, ContentView.class) instanceof Activities
                && Game.views(FeedTest.rows(game).get(0), Comments.class).get(0).getText().toString().startsWith("1 "));

        // The host hears the owner's unread count when she is verified, before the screen opens.
        int[] unread = {-1};
        // Only the notifications count is kept; the conversations count is ignored.
        game.getSocial.setOnNotificationsChangedListener((notifications, conversations) -> unread[0] = notifications);
        game.signIn("ann", "Ann");
        // Bob's comment and his like make two unread notifications for Ann.
        Game.waitFor("two unread", () -> unread[0] == 2);
        game.getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
        Game.waitFor("two notifications", () -> game.shown(Notification.class).size() == 2);
        List<Notification> notes = game.shown(Notification.class);
        assertTrue(FeedTest.texts(notes.get(0)).contains("Bob") && FeedTest.texts(notes.get(1)).contains("Bob"));

        // The count is checked right after the tap, so marking it read must drop it from 2 to 1 at
        // once, before the post is shown.
        notes.get(1).performClick();
        assertEquals(1, unread[0]);
        Game.waitFor("the post on top", () -> top(game, ContentView.class) instanceof Activity && rows(top(game, ContentView.class)).size() == 2);
        assertTrue(FeedTest.texts(top(game, ContentView.class)).contains("|hello|"));

        // Opened again, the list comes from the server, which keeps the one read.
        game.getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
        Game.waitFor("the list again", () -> top(game, ContentView.class) instanceof Notifications
                && Game.views(top(game, ContentView.class), Notification.class).size() == 2);
        // Still 1: the list fetched again did not make the read notification unread.
        assertEquals(1, unread[0]);

        // Bob gets a picture and Carol, who has none, follows Ann: a row that showed Bob's
        // picture, shown for Carol, has the default one again.
        String ann = Game.userGuid();
        game.signIn("bob", "Bob");
        UploadAvatar picture = new UploadAvatar();
        picture.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Bob's picture is an 8 by 8 bitmap, so its width marks rows that show it.
        Game.send(picture);
        game.signIn("carol", "Carol");
        Game.closeScreen();
        GetSocial.getController().showContentView(new UserProfile(game.activity, ann));
        Game.waitFor("Ann's profile", () -> top(game, ContentView.class) instanceof UserProfile && described(game, "Avatar") != null);
        // On another player's profile a tap on the avatar follows her, which gives Ann a third
        // notification.
        described(game, "Avatar").performClick();
        Game.waitFor("Ann followed", () -> "1".equals(((TextView) described(game, "Followers")).getText().toString()));
        game.signIn("ann", "Ann");
        game.getSocial.open(GetSocial.VIEW_NOTIFICATIONS);
        Game.waitFor("three notifications", () -> top(game, ContentView.class) instanceof Notifications
                && Game.views(top(game, ContentView.class), Notification.class).size() == 3);
        ListView list = Game.views(top(game, ContentView.class), ListView.class).get(0);
        // Row 1 is built fresh, with no view to reuse, and is waited on until it draws Bob's
        // 8-pixel picture.
        Notification row = (Notification) list.getAdapter().getView(1, null, list);
        AvatarView avatar = Game.views(row, AvatarView.class).get(0);
        Game.waitFor("Bob's picture", () -> width(avatar) == 8);
        // Row 0 is bound into the same view; Carol has no picture, so the avatar must drop Bob's
        // 8-pixel bitmap for the default one, 64 pixels wide.
        list.getAdapter().getView(0, row, list);
        assertEquals(64, width(avatar));
    }

    /** The width of the picture an avatar draws. */
    private static int width(AvatarView avatar) {
        try {
            // The bitmap field is private, so it is read by reflection; if it cannot be found or
            // read, the test fails with IllegalStateException.
            Field bitmap = AvatarView.class.getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            return ((Bitmap) bitmap.get(avatar)).getWidth();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View described(Game game, String description) {
        ArrayList<View> found = new ArrayList<View>();
        // Searches the whole decor view, matching content descriptions rather than shown text;
        // returns the first match or null.
        game.activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The topmost shown page of a type. */
    private static <T extends View> T top(Game game, Class<T> type) {
        // The last shown page of the type is taken as the top one; null when none is shown.
        List<T> pages = game.shown(type);
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /**
     * Fully qualified because this package has its own Activity page class, which the row
     * component's simple name would clash with.
     */
    private static List<im.getsocial.sdk.UI.components.Activity> rows(View page) {
        return Game.views(page, im.getsocial.sdk.UI.components.Activity.class);
    }
}
