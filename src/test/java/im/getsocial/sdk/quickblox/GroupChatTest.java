package im.getsocial.sdk.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.UI.content.GroupProfile;
import im.getsocial.sdk.UI.content.UserList;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetUser;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A group of three made and renamed on the group screen by one player, seen by the others after
 * they sign in on the same device; one of them leaves it from his chat list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private Game game;

    @Test
    public void groupMadeRenamedAndLeft() {
        // the texts of the change messages (type 2) the players' clients send
        List<String> changes = new CopyOnWriteArrayList<String>();
        Connection.addConnectionCreationListener(connection -> connection.addPacketSendingListener(packet -> {
            DefaultPacketExtension extension = (DefaultPacketExtension) packet.getExtension("");
            if (extension != null && "2".equals(extension.getValue("type"))) {
                changes.add(((Message) packet).getBody());
            }
        }, new PacketTypeFilter(Message.class)));
        game = new Game().authenticate();
        String carol = player("carol", "Carol");
        String bob = player("bob", "Bob");
        player("alice", "Alice");
        QuickBlox chat = QuickBlox.getInstance();

        // Alice follows Bob and Carol, then makes the group: name, both picked from her following list.
        user(bob).toggleFollow(game.activity);
        user(carol).toggleFollow(game.activity);
        GetSocial.getController().showContentView(new GroupProfile(game.activity, null));
        GroupProfile profile = game.find(GroupProfile.class);
        Game.waitFor("Alice in the group", () -> rows(profile) == 1);
        Game.find(profile, EditText.class).setText("Team");
        // She pulls up the footer of her following list and lets go before its first page has come.
        ((View) label(profile, Localisation.getStrings().GroupChatAddParticipants).getParent()).performClick();
        UserList users = game.find(UserList.class);
        ListView following = Game.find(users, ListView.class);
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) following.getAdapter();
        boolean[] loaded = new boolean[1];
        ((OverscrollingListView.OnOverscrollListener) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, following)).getChildAt(0))
            .onReleasedAt(1000, () -> loaded[0] = true);
        Game.waitFor("following list", () -> loaded[0] && Game.views(users, LoadingIndicator.class).stream().noneMatch(View::isShown));
        assertEquals(2, rows(users));
        following.performItemClick(null, 0, 0);
        following.performItemClick(null, 1, 1);
        tap(game.find(UserList.class), Localisation.getStrings().SaveButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        tap(profile, Localisation.getStrings().SaveButton);
        Game.waitFor("group", () -> chat.getCount() == 1);
        Conversation group = chat.getItem(0);
        String id = group.getCustomObjectId();
        assertTrue(group.isGroup());
        assertEquals(3, group.getParticipants().size());

        // She renames it on the group screen of that conversation.
        GetSocial.getController().showContentView(new GroupProfile(game.activity, group));
        Game.waitFor("edit screen", () -> game.find(GroupProfile.class) != profile);
        GroupProfile edit = game.find(GroupProfile.class);
        assertEquals("Team", Game.find(edit, EditText.class).getText().toString());
        // with a screen reader on, a long press on the banner behind the avatar offers nothing
        AccessibilityManager reader = (AccessibilityManager) game.activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(reader).setEnabled(true);
        ListView members = Game.find(edit, ListView.class);
        members.requestLayout();
        Game.waitFor("edit screen read", () -> members.getChildCount() > 0 && members.getChildAt(0).getAccessibilityDelegate() != null);
        members.getChildAt(0).performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
        shadowOf(reader).setEnabled(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Game.find(edit, EditText.class).setText("Renamed");
        tap(edit, Localisation.getStrings().SaveButton);
        Game.waitFor("Bob and Carol told", () -> changes.size() == 2);
        assertEquals(List.of("Renamed", "Renamed"), changes);

        // Bob finds the renamed group and leaves it from his chat list.
        game.signIn("bob", "Bob");
        Game.waitForChat();
        Game.waitFor("group for Bob", () -> chat.getItem(id) != null);
        assertEquals("Renamed", chat.getItem(id).getName());
        game.getSocial.open(GetSocial.VIEW_CHAT);
        Game.waitFor("chat list", () -> game.find(ChatList.class) != null);
        ListView list = Game.find(game.find(ChatList.class), ListView.class);
        Game.waitFor("row of the group", () -> rows(list) == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(Localisation.getStrings().LeaveButton, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Game.waitFor("group gone for Bob", () -> chat.getCount() == 0);
        assertNull(chat.getItem(id));

        // Carol has it, renamed, with Alice and herself left in it.
        Game.closeScreen();
        game.signIn("carol", "Carol");
        Game.waitForChat();
        Game.waitFor("group for Carol", () -> chat.getItem(id) != null && chat.getItem(id).getParticipants().size() == 2);
        assertEquals("Renamed", chat.getItem(id).getName());
    }

    /**
     * Signs the player in, waits for his chat and returns his guid.
     */
    private String player(String id, String name) {
        game.signIn(id, name);
        Game.waitForChat();
        return Game.userGuid();
    }

    private static Entity user(String guid) {
        final Entity[] user = new Entity[1];
        GetUser getUser = new GetUser();
        getUser.guid = guid;
        getUser.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                user[0] = ((GetUser) operation).user;
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        OperationHandler.getInstance().sendOperation(getUser);
        Game.waitFor("user " + guid, () -> user[0] != null);
        return user[0];
    }

    /**
     * Rows of the list under root, headers and footers aside.
     */
    private static int rows(View root) {
        ListAdapter adapter = Game.find(root, ListView.class).getAdapter();
        return (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter).getCount();
    }

    /**
     * Clicks the last view under root that shows this text (or its parent, for a label in a row).
     */
    private static void tap(View root, String text) {
        TextView found = label(root, text);
        View target = found.hasOnClickListeners() ? found : (View) found.getParent();
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView label(View root, String text) {
        TextView found = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? (TextView) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++ i) {
                TextView inner = label(((ViewGroup) root).getChildAt(i), text);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }
}
