/*
 * The owner posts through postActivity and waits for its callback, then reads the feed with
 * GetActivities and checks the first activity's text. The commenter signs in on the same Game and
 * sends a Discuss on that post's guid. The owner signs back in, finds a comment as the first
 * notification, sends ToggleRead and expects one fewer unread notification.
 */
package im.getsocial.sdk.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.resources.Activity;
import im.getsocial.sdk.resources.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A post shows in the game's feed; another player's comment on it notifies its owner, and
 * ToggleRead on that notification lowers the owner's unread count by one.
 */
@RunWith(RobolectricTestRunner.class)
public class ToggleReadTest {

    @Test
    public void postInFeedAndCommentNotificationMarkedRead() {
        Game game = new Game().authenticate().signIn("owner", "Owner");
        final boolean[] posted = new boolean[1];
        game.getSocial.postActivity("first post", null, null, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                posted[0] = true;
            }

            @Override
            public void onFailure() {
                fail("postActivity failed");
            }
        });
        Game.waitFor("the post", () -> posted[0]);

        GetActivities feed = new GetActivities();
        // The feed target is Game.KEY from its 21st character on.
        feed.target = Game.KEY.substring(20);
        assertTrue(Game.send(feed));
        // Assumes the new post comes first in the feed.
        Activity post = feed.activities.get(0);
        assertEquals("first post", post.getActivityBasic().getText());

        game.signIn("commenter", "Commenter");
        Discuss comment = new Discuss();
        comment.target = post.getActivityBasic().getGuid();
        comment.comment = "nice one";
        assertTrue(Game.send(comment));

        game.signIn("owner", "Owner");
        // Counted before the toggle, so the check is relative to what was already unread. For
        // example, 3 unread before must become 2 after.
        int unread = unread();
        GetNotifications notifications = new GetNotifications();
        assertTrue(Game.send(notifications));
        // Assumes the comment notification is the first one returned.
        Notification notification = notifications.notifications.get(0);
        assertEquals("comment", notification.getNotificationBasic().getType());

        ToggleRead toggleRead = new ToggleRead();
        toggleRead.id = notification.getNotificationBasic().getGuid();
        toggleRead.status = "1";
        assertTrue(Game.send(toggleRead));
        assertEquals(unread - 1, unread());
    }

    /**
     * The unread notifications of the signed-in player.
     */
    private static int unread() {
        GetNotifications notifications = new GetNotifications();
        assertTrue(Game.send(notifications));
        // Each call sends a fresh GetNotifications and counts the entries whose isRead is false.
        // An empty list gives 0.
        int unread = 0;
        for (Notification notification : notifications.notifications) {
            if (!notification.getNotificationBasic().isRead()) {
                unread++;
            }
        }
        return unread;
    }
}
