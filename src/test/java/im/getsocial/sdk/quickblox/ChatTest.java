package im.getsocial.sdk.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.XMPPWrapper;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.PushNotifications;
import im.getsocial.sdk.operations.UploadImage;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.ChatImageCache;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/**
 * Two players chat one-to-one through the chat screens, one after the other on the same device:
 * the SDK switches identity between them, so each message waits for its reader offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Game game;

    @Test
    public void twoPlayersChat() throws Exception {
        game = new Game().authenticate();
        game.signIn("alice", "Alice");
        Game.waitForChat();
        String alice = Game.userGuid();
        game.signIn("bob", "Bob");
        Game.waitForChat();
        String bob = Game.userGuid();
        String bobChatId = QuickBlox.getInstance().quickBloxId;
        String bobPassword = Session.getInstance().get(Session.Entity.Type.USER).getTerribleHackForQuickBlox();
        QuickBlox chat = QuickBlox.getInstance();

        // Bob opens a chat with Alice by her id: the conversation is created on this first retrieve.
        open(GetSocial.PROPERTY_USER_ID, alice);
        Conversation created = shown();
        String id = created.getCustomObjectId();
        assertSame(created, chat.getItem(id));
        assertEquals("Alice", created.getName());
        type("Hi Alice");
        Game.waitFor("Bob's text shown to him", () -> texts(created).equals(Collections.singletonList("Hi Alice")));

        // Alice, back on the device: the list shows the conversation with Bob, unread.
        Game.closeScreen();
        game.signIn("alice", "Alice");
        Game.waitForChat();
        ListView list = chatList();
        Game.waitFor("row of Bob", () -> list.getAdapter().getCount() == 1 && chat.getItem(0).getName().equals("Bob"));
        Conversation found = chat.getItem(0);
        assertEquals(id, found.getCustomObjectId());
        Game.waitFor("Bob's text for Alice", () -> texts(found).equals(Collections.singletonList("Hi Alice")));
        assertEquals(1, found.getUnreadCount());

        // Bob, online elsewhere through a raw chat client, writes again: it shows at once, unread.
        sendRaw(bobChatId, bobPassword, chat.quickBloxId, id, "Still there?");
        Game.waitFor("live text", () -> texts(found).equals(List.of("Hi Alice", "Still there?")));
        assertEquals(2, found.getUnreadCount());
        list.performItemClick(null, 0, 0);
        Game.waitFor("chat opened from the list", () -> game.find(Chat.class) != null && shown() == found);
        assertEquals(0, found.getUnreadCount());

        // Retrieving the chat with Bob finds that same conversation; opened by id, she answers.
        open(GetSocial.PROPERTY_USER_ID, bob);
        assertSame(found, shown());
        open(GetSocial.PROPERTY_CONVERSATION_ID, id);
        assertSame(found, shown());
        type("Hi Bob");

        // Bob, on a fresh client: the history holds both texts in order, Alice's answer unread.
        // The switch happens with the chat list still open under the chat.
        game.signIn("bob", "Bob");
        Game.waitForChat();
        Conversation again = chat.getItem(id);
        Game.waitFor("history for Bob", () -> texts(again).equals(List.of("Hi Alice", "Hi Bob")));
        assertEquals(1, again.getUnreadCount());

        // He blocks it from his list: the row goes, the conversation stays known.
        ListView his = chatList();
        Game.waitFor("row of Alice", () -> his.getAdapter().getCount() == 1);
        his.getOnItemLongClickListener().onItemLongClick(his, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Game.waitFor("row gone", () -> his.getAdapter().getCount() == 0);
        assertFalse(chat.getItem(id).isAccepted());

        // A player who has never run the chat: the chat with him says so and takes no text.
        open(GetSocial.PROPERTY_USER_ID, playerWithoutChat(), () -> tooltip().getVisibility() == View.VISIBLE);
        assertEquals(Localisation.getStrings().ChatMessageUpdateGame, tooltip().getText().toString());
        assertEquals("Dave", game.find(Chat.class).getTitle());
        assertFalse(Game.find(game.find(Chat.class), EditText.class).isEnabled());
        // pulled down past the threshold and let go, it loads nothing and stays as it is
        pull(Game.find(game.find(Chat.class), ListView.class), 800);
        assertEquals(View.VISIBLE, tooltip().getVisibility());

        // Alice writes in the conversation Bob blocked: he gets no push for it.
        game.signIn("alice", "Alice");
        Game.waitForChat();
        Game.waitFor("Bob's block", () -> chat.getItem(id) != null && chat.getItem(id).getCustomObject().getFields().get("acceptedValues").toString().contains("false"));
        open(GetSocial.PROPERTY_CONVERSATION_ID, id);
        type("Blocked?");
        // an empty push sent after the text's: once it is answered, the text's has been recorded
        Game.send(new PushNotifications());
        Field recorded = BackendServer.class.getDeclaredField("pushes");
        recorded.setAccessible(true);
        List<String> toBob = new ArrayList<String>();
        for (JSONObject push : new ArrayList<JSONObject>((List<JSONObject>) recorded.get(Game.backend))) {
            if (push.getJSONArray("guid_users").toString().contains(bob)) {
                toBob.add(push.getString("message"));
            }
        }
        assertEquals(List.of("Hi Bob"), toBob);

        // A row that waits for a picture and is then shown for one already loaded keeps that one.
        Conversation pictures = chat.getItem(id);
        String loaded = upload(), waited = upload();
        chat.sendMessage(4, loaded, pictures);
        Game.waitFor("picture shown", () -> ChatImageCache.get(loaded) != null);
        chat.sendMessage(4, waited, pictures);
        int last = pictures.getCount() - 1;
        ListView rows = Game.find(game.find(Chat.class), ListView.class);
        View row = pictures.getView(last - 1, pictures.getView(last, null, rows), rows);
        Game.send(new GetImage(waited, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(ChatImageCache.get(loaded), ((BitmapDrawable) Game.views(row, ImageView.class).get(0).getDrawable()).getBitmap());
    }

    /**
     * Drags the list down by this many pixels from its top and lets go.
     */
    private static void pull(View list, int pixels) {
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 10; y <= pixels; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, pixels, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uploads a small picture and returns the URL the backend serves it at.
     */
    private static String upload() {
        UploadImage upload = new UploadImage();
        upload.bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Game.send(upload);
        return upload.url;
    }

    /**
     * Opens the chat list and returns its list view.
     */
    private ListView chatList() {
        ChatList before = game.find(ChatList.class);
        game.getSocial.open(GetSocial.VIEW_CHAT);
        Game.waitFor("chat list", () -> game.find(ChatList.class) != before);
        return Game.find(game.find(ChatList.class), ListView.class);
    }

    /**
     * Opens the chat screen with this property and waits for its conversation.
     */
    private void open(String property, String value) {
        open(property, value, () -> shown() != null);
    }

    private void open(String property, String value, BooleanSupplier shows) {
        Chat before = game.find(Chat.class);
        game.getSocial.open(GetSocial.VIEW_CHAT, Collections.singletonMap(property, value));
        Game.waitFor("chat by " + property, () -> game.find(Chat.class) != before && shows.getAsBoolean());
    }

    private MultiTextView tooltip() {
        return Game.find(game.find(Chat.class), MultiTextView.class);
    }

    /**
     * The conversation the top chat screen lists.
     */
    private Conversation shown() {
        ListAdapter adapter = Game.find(game.find(Chat.class), ListView.class).getAdapter();
        adapter = adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
        return (Conversation) adapter;
    }

    /**
     * Types into the top chat screen's input and sends.
     */
    private void type(String text) {
        EditText field = Game.find(Game.find(game.find(Chat.class), Input.class), EditText.class);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Logs in to the chat server as this chat user with a client of his own and sends one text.
     */
    private static void sendRaw(String from, String password, String to, String conversationId, String text) throws Exception {
        XMPPWrapper connection = new XMPPWrapper();
        boolean[] in = new boolean[1];
        connection.connect(QBChatUtils.getChatLoginShort(Integer.parseInt(from)), password, new SessionCallback() {
            @Override
            public void onLoginSuccess() {
                in[0] = true;
            }

            @Override
            public void onLoginError(String error) {
            }
        });
        Game.waitFor("raw chat login", () -> in[0]);
        Message message = new Message(null, Message.Type.chat);
        message.setBody(text);
        DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
        extension.setValue("conversationId", conversationId);
        extension.setValue("type", "1");
        message.addExtension(extension);
        connection.registerChat().sendMessage(Integer.parseInt(to), message);
    }

    /**
     * Verifies a player through a raw client of the backend: he exists, but has never run the chat.
     */
    private static String playerWithoutChat() throws Exception {
        JSONObject session = request("POST", "sessions", null, "{\"platform\":\"android\"}").getJSONObject("data");
        return request("PUT", "sessions/" + session.getString("guid") + "/providers/test",
            session.getString("guid") + ":" + session.getString("secret"),
            "{\"entity\":\"user\",\"info\":{\"external_user_id\":\"dave\",\"displayName\":\"Dave\"}}")
            .getJSONObject("data").getJSONObject("user").getJSONObject("data").getString("guid");
    }

    private static JSONObject request(String method, String path, String session, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Game.backend.getApiUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (session != null) {
            connection.setRequestProperty("X-GetSocial-Session", session);
        }
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static List<String> texts(Conversation conversation) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < conversation.getCount(); ++ i) {
            texts.add(conversation.getItem(i).getMessage().getBody());
        }
        return texts;
    }
}
