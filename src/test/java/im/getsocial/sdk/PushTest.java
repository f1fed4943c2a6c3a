/*
 * Signs in Bea and then Al so that each has a chat user, and fetches their conversation from Al's
 * side. It then registers the push receiver and a launcher activity as a manifest would. Each push
 * is broadcast, its notification found by text, and the tap replayed through tap(), which forwards
 * pause and resume to GetSocial. A push for Bea while Al is signed in must open nothing, and one
 * for Al must show the shared conversation. The last part saves Bea for restoration, holds the SDK
 * in the verifying state while her push is tapped, and expects her conversation, her message and
 * no login request.
 */
package im.getsocial.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.gcm.GetSocialGcmBroadcastObserver;
import im.getsocial.sdk.quickblox.Conversation;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.resources.Entity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push that opens a conversation, delivered as the device delivers it: the broadcast becomes a
 * notification, and its tap starts the game's launch activity, whose resume hands the intent to
 * GetSocial.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The receiver, the broadcasts and the notifications all go through the application context,
     * not an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field, so that tap() can forward lifecycle calls to the same GetSocial.
     */
    private Game game;

    @Test
    public void aTappedPushOpensItsConversationForTheAddresseeOnly() throws Exception {
        game = new Game().authenticate().signIn("push-bea", "Bea");
        Game.waitForChat();
        // Bea's entity is kept because Al replaces her as the current user below.
        Entity bea = UserSession.getInstance().getUser();
        game.signIn("push-al", "Al");
        Game.waitForChat();
        final Conversation[] conversation = new Conversation[1];
        // Asked from Al's session about Bea, this gives the conversation between them.
        QuickBlox.getInstance().retrieveConversation(bea, c -> conversation[0] = c);
        Game.waitFor("the conversation", () -> conversation[0] != null);
        // The push args are a JSON array holding the conversation's custom object id, e.g.
        // ["abc"].
        String args = "[\"" + conversation[0].getCustomObjectId() + "\"]";

        // what the game's manifest declares: the push receiver and a launch activity
        app.registerReceiver(new GetSocialGcmBroadcastObserver(), new IntentFilter(GetSocialGcmBroadcastObserver.ACTION_RECEIVE), Context.RECEIVER_EXPORTED);
        // The notification's tap starts the launch activity, so one must resolve for MAIN and
        // LAUNCHER.
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        Activity other = tap(push(bea.getEntityBasic().getGuid(), args, "For Bea"));
        // Idling gives the SDK time to open a chat, so the null check shows that none was opened.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(Game.find(other.getWindow().getDecorView(), Chat.class));

        final Activity mine = tap(push(Game.userGuid(), args, "For Al"));
        Game.waitFor("the chat", () -> Game.find(mine.getWindow().getDecorView(), Chat.class) != null);
        Chat chat = Game.find(mine.getWindow().getDecorView(), Chat.class);
        // The list's adapter is wrapped in a HeaderViewListAdapter, so it is unwrapped; assertSame
        // requires the very conversation object fetched above.
        assertSame(conversation[0], ((HeaderViewListAdapter) Game.find(chat, ListView.class).getAdapter()).getWrappedAdapter());
        assertEquals("Bea", chat.getTitle());

        // Bea is the player saved on the phone when the game authenticates again: her push, tapped
        // while the SDK restores her, opens her conversation with her text, and no login is asked.
        QuickBlox.getInstance().sendMessage(1, "Hi Bea", conversation[0]);
        // Counts login requests, which must stay at zero through the restoration.
        final int[] loginRequests = new int[1];
        game.getSocial.setOnLoginRequestListener(() -> loginRequests[0]++);
        // Saving Bea's provider info makes her the player the SDK restores on the next
        // authentication.
        UserSession.getInstance().saveAuthenticationInfoForProvider("test", Map.of("external_user_id", "push-bea", "displayName", "Bea"));
        CompletableFuture<Void> tapped = new CompletableFuture<Void>();
        // The observer blocks in join while the state is verifying, until the tap below completes
        // the future, so restoration cannot finish before the push is tapped.
        UserSession.getInstance().addUserSessionObserver(session -> {
            if (session.getState() == UserSession.State.verifying) {
                tapped.join();
            }
        });
        game.getSocial.authenticateGame(Game.KEY);
        Game.waitFor("Bea being restored", () -> UserSession.getInstance().getState() == UserSession.State.verifying);
        final Activity hers = tap(push(bea.getEntityBasic().getGuid(), args, "Hi Bea"));
        // Completing the future releases the observer, and restoration goes on with the tap
        // already made.
        tapped.complete(null);
        Game.waitFor("her chat", () -> Game.find(hers.getWindow().getDecorView(), Chat.class) != null);
        Conversation shown = (Conversation) ((HeaderViewListAdapter) Game.find(Game.find(hers.getWindow().getDecorView(), Chat.class), ListView.class).getAdapter()).getWrappedAdapter();
        // The message arrives after the chat appears, so the wait repeats until the adapter holds
        // exactly that one text.
        Game.waitFor("her text", () -> shown.getCount() == 1 && "Hi Bea".equals(shown.getItem(0).getMessage().getBody()));
        // Compared by id, not by identity, because restoration shows the conversation again.
        assertEquals(conversation[0].getCustomObjectId(), shown.getCustomObjectId());
        assertEquals(0, loginRequests[0]);
    }

    /**
     * Sends the push broadcast and returns the notification it posted.
     */
    private Notification push(String userGuid, String args, String message) {
        app.sendBroadcast(new Intent(GetSocialGcmBroadcastObserver.ACTION_RECEIVE)
                .putExtra(GetSocialGcmBroadcastObserver.EXTRA_ACTION, GetSocialGcmBroadcastObserver.OPEN_CONVERSATION)
                .putExtra(GetSocialGcmBroadcastObserver.EXTRA_USER_GUID, userGuid)
                .putExtra(GetSocialGcmBroadcastObserver.EXTRA_ARGS, args)
                .putExtra(GetSocialGcmBroadcastObserver.EXTRA_MESSAGE, message));
        // Idling lets the registered receiver handle the broadcast and post its notification.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Matching by text keeps an earlier push's notification from being taken.
            if (message.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + message);
    }

    /**
     * Taps the notification: the activity it starts comes up and, like a game, forwards its
     * resume to GetSocial after the previous one paused.
     */
    private Activity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The shadow application records the activity intent that the pending intent started.
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Activity.class, started).setup().get();
        // Pausing before resuming the new activity follows the order a game's own lifecycle would
        // give.
        game.getSocial.onPause();
        game.getSocial.onResume(activity);
        return activity;
    }
}
