/*
 * Runs the QuickBlox client against a local ChatServer started once for the class and reached
 * through system properties and fixed app credentials. Each test opens a session and then signs
 * users in or up through the helpers. REST calls go through call(), which turns a callback into a
 * blocking wait of at most ten seconds. The tests cover sign-up and user lookups, the conversation
 * search filters, permission-bound updates and deletes of Conversation objects, and a private XMPP
 * message with an extraParams extension. Logins and game ids get random suffixes so that tests
 * sharing the one server do not see each other's data.
 */
package com.quickblox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.internal.core.request.QBPagedRequestBuilder;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.model.QBPermissions;
import com.quickblox.module.custom.model.QBPermissionsLevel;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserPagedResult;
import com.quickblox.module.users.result.QBUserResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quickblox.ChatServer;

/**
 * The chat client against the chat stand-in, as the SDK's chat jobs use it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {

    /**
     * Shared by every test in the class; created before the first test and stopped after the last.
     */
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Zero is passed for both ports, and the REST URL and XMPP port actually in use are read
        // back from the server, so the properties can only be set after start.
        server = ChatServer.start(0, 0);
        System.setProperty("quickblox.api", server.getRestUrl());
        System.setProperty("quickblox.chat.host", "127.0.0.1");
        System.setProperty("quickblox.chat.port", String.valueOf(server.getXmppPort()));
        System.setProperty("quickblox.chat.domain", server.getDomain());
        // Client-wide credentials, set once here and used by every session the tests open.
        QBSettings.getInstance().setApplicationId("4242");
        QBSettings.getInstance().setAuthorizationKey("key-4242");
        QBSettings.getInstance().setAuthorizationSecret("secret-4242");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Callbacks may arrive on another thread, so the result goes through a blocking queue; if none
     * comes within ten seconds the assertion fails with "no callback" instead of the test hanging.
     */
    private static Result call(Consumer<QBCallback> request) throws InterruptedException {
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        request.accept(new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                results.add(result);
            }
        });
        Result result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    /** Signs in, or up and in, as SignInQuickBloxUser does; returns the user with its id. */
    private static QBUser signIn(String login) throws InterruptedException {
        // The password is derived from the login, so a later call with the same login, such as
        // "ann-<uuid>", reproduces "secret-of-ann-<uuid>" and can sign in again.
        QBUser user = new QBUser(login, "secret-of-" + login);
        user.setFullName("Name of " + login);
        // A first call for a new login fails here and falls through to sign-up; later calls for
        // that login succeed at once, and the tests use such repeat calls to switch which user
        // acts.
        Result result = call(cb -> QBUsers.signIn(user, cb));
        if (!result.isSuccess()) {
            result = call(cb -> QBUsers.signUpSignInTask(user, cb));
        }
        assertTrue(result.isSuccess());
        // Copies the server-assigned id into the local user so that later helpers and assertions
        // can use getId().
        user.setId(((QBUserResult) result).getUser().getId());
        return user;
    }

    /**
     * A random UUID suffix keeps each name distinct across tests and runs on the shared server.
     */
    private static String unique(String name) {
        return name + "-" + UUID.randomUUID();
    }

    /**
     * Builds an unsaved object whose participants and acceptedValues are parallel lists of equal
     * length; users with ids 5 and 7 give ["5","7"] and ["true","true"].
     */
    private static QBCustomObject conversation(String gameGuid, String filter, QBUser... users) {
        List<String> ids = new ArrayList<>();
        List<String> accepted = new ArrayList<>();
        for (QBUser user : users) {
            ids.add(String.valueOf(user.getId()));
            accepted.add("true");
        }
        QBCustomObject object = new QBCustomObject("Conversation");
        object.getFields().put("participants", ids);
        object.getFields().put("acceptedValues", accepted);
        // The name holds brackets, a comma and quotes, and a later test checks that it comes back
        // unchanged.
        object.getFields().put("name", "chat [EU], \"fun\"");
        object.getFields().put("gameGuid", gameGuid);
        // A null filter is allowed and is one of the cases the search tests tell apart.
        object.getFields().put("filter", filter);
        object.setPermission(openFor(ids));
        return object;
    }

    /** Read and update for these users, as CreateConversation sets them. */
    private static QBPermissions openFor(List<String> ids) {
        QBPermissions permissions = new QBPermissions();
        permissions.setReadPermission(new QBPermissionsLevel("open_for_users_ids", ids));
        permissions.setUpdatePermission(new QBPermissionsLevel("open_for_users_ids", ids));
        return permissions;
    }

    /**
     * Asserts success and returns the server's copy, since only that copy carries the object id
     * the tests use next.
     */
    private static QBCustomObject create(QBCustomObject object) throws InterruptedException {
        Result result = call(cb -> QBCustomObjects.createObject(object, cb));
        assertTrue(result.isSuccess());
        return ((QBCustomObjectResult) result).getCustomObject();
    }

    /** The search of GetConversations, answered through the callback's context form. */
    private static List<QBCustomObject> conversationsOf(QBUser user, String gameGuid, String filter) throws InterruptedException {
        // At most 100 objects are requested; the search is by participant, game id and filter, and
        // the tests expect only objects matching all three.
        QBCustomObjectRequestBuilder request = new QBCustomObjectRequestBuilder();
        request.setPagesLimit(100);
        request.in("participants", user.getId());
        request.or("gameGuid", gameGuid);
        request.or("filter", filter);
        BlockingQueue<Result> results = new LinkedBlockingQueue<>();
        // Only the two-argument onComplete records the result; the null passed as the last
        // argument is the context handed back to it.
        QBCustomObjects.getObjects("Conversation", request, new QBCallback() {
            @Override
            public void onComplete(Result result) {
            }

            @Override
            public void onComplete(Result result, Object context) {
                results.add(result);
            }
        }, null);
        Result result = results.poll(10, TimeUnit.SECONDS);
        assertTrue(result.isSuccess());
        return ((QBCustomObjectLimitedResult) result).getCustomObjects();
    }

    @Test
    public void userSignsUpThenSignsIn() throws Exception {
        // A raw session reply must contain a token field before any user call.
        Result session = call(QBAuth::createSession);
        assertTrue(session.getRawBody().contains("\"token\""));
        String login = unique("ann");
        // The first signIn for a fresh login goes through sign-up, so a positive id shows the
        // account was created.
        QBUser signedUp = signIn(login);
        assertTrue(signedUp.getId() > 0);
        // After sign-out the same login signs in again with the derived password and must get the
        // same id back, while a wrong password must fail.
        assertTrue(call(QBUsers::signOut).isSuccess());
        assertEquals(signedUp.getId(), signIn(login).getId());
        assertFalse(call(cb -> QBUsers.signIn(new QBUser(login, "wrong"), cb)).isSuccess());

        // GetQuickBloxIds pages through the logins; GetParticipants may ask with no ids at all.
        Result byLogin = call(cb -> QBUsers.getUsersByLogins(List.of(login, "nobody"), new QBPagedRequestBuilder(10, 1), cb));
        // Of the logins asked for, "nobody" has no account, so the first user returned must be the
        // one just created.
        assertEquals(signedUp.getId(), ((QBUserPagedResult) byLogin).getUsers().get(0).getId());
        assertEquals(login, ((QBUserPagedResult) byLogin).getUsers().get(0).getLogin());
        // An empty id list must still succeed and return an empty page, not an error.
        Result none = call(cb -> QBUsers.getUsersByIDs(new ArrayList<>(), new QBPagedRequestBuilder(10, 1), cb));
        assertTrue(none.isSuccess());
        assertTrue(((QBUserPagedResult) none).getUsers().isEmpty());
    }

    @Test
    public void conversationIsFoundByTheFiltersOfGetConversations() throws Exception {
        call(QBAuth::createSession);
        QBUser bob = signIn(unique("bob"));
        QBUser ann = signIn(unique("ann"));
        String game = unique("game");
        // Three conversations differ by one key each: the target, the same game with another
        // filter, and another game with no filter.
        QBCustomObject created = create(conversation(game, null, ann, bob));
        create(conversation(game, "other-filter", ann, bob));
        create(conversation(unique("game"), null, ann, bob));

        // Only the target matches ann, the game and a null filter, so exactly one result is
        // expected.
        List<QBCustomObject> found = conversationsOf(ann, game, null);
        assertEquals(1, found.size());
        QBCustomObject object = found.get(0);
        assertEquals(created.getCustomObjectId(), object.getCustomObjectId());
        assertEquals("Conversation", object.getClassName());
        // Participants come back as strings in the order they were stored, ann first.
        assertEquals(List.of(String.valueOf(ann.getId()), String.valueOf(bob.getId())), object.getFields().get("participants"));
        assertEquals(null, object.getFields().get("filter"));

        // Switches the acting user to bob, who is also a participant and must find the same
        // target, and must find exactly the second conversation under its own filter.
        signIn(bob.getLogin());
        assertEquals(created.getCustomObjectId(), conversationsOf(bob, game, null).get(0).getCustomObjectId());
        assertEquals(1, conversationsOf(bob, game, "other-filter").size());
    }

    /** What UpdateConversation, ChangeAcceptedValue and deletions rest on. */
    @Test
    public void conversationChangesFollowItsPermissions() throws Exception {
        call(QBAuth::createSession);
        QBUser carl = signIn(unique("carl"));
        QBUser bob = signIn(unique("bob"));
        // Ann signs in last, so she is the one who creates the conversation.
        QBUser ann = signIn(unique("ann"));
        String id = create(conversation(unique("game"), null, ann, bob)).getCustomObjectId();

        // Only the fields sent change.
        signIn(bob.getLogin());
        // A partial object carrying only the id and acceptedValues; the assertions below expect
        // the stored name to stay as it was.
        QBCustomObject accepted = new QBCustomObject("Conversation", id);
        accepted.getFields().put("acceptedValues", List.of("true", "false"));
        assertTrue(call(cb -> QBCustomObjects.updateObject(accepted, cb)).isSuccess());
        Result read = call(cb -> QBCustomObjects.getObject("Conversation", id, cb));
        QBCustomObject stored = ((QBCustomObjectResult) read).getCustomObject();
        assertEquals(List.of("true", "false"), stored.getFields().get("acceptedValues"));
        assertEquals("chat [EU], \"fun\"", stored.getFields().get("name"));

        // Carl is not in the permission lists, so both read and update are refused with 403.
        signIn(carl.getLogin());
        assertEquals(403, call(cb -> QBCustomObjects.getObject("Conversation", id, cb)).getStatusCode());
        assertEquals(403, call(cb -> QBCustomObjects.updateObject(accepted, cb)).getStatusCode());

        // Dropping Bob replaces the permissions too.
        signIn(ann.getLogin());
        // Ann narrows the participants and both permission levels to herself alone.
        QBCustomObject dropped = new QBCustomObject("Conversation", id);
        dropped.getFields().put("participants", List.of(String.valueOf(ann.getId())));
        dropped.setPermission(openFor(List.of(String.valueOf(ann.getId()))));
        assertTrue(call(cb -> QBCustomObjects.updateObject(dropped, cb)).isSuccess());
        signIn(bob.getLogin());
        // Bob is now outside the lists, so his update and delete both fail.
        assertFalse(call(cb -> QBCustomObjects.updateObject(accepted, cb)).isSuccess());
        assertFalse(call(cb -> QBCustomObjects.deleteObject(stored, cb)).isSuccess());

        signIn(ann.getLogin());
        // Ann can still delete; a read afterwards gets 404.
        assertTrue(call(cb -> QBCustomObjects.deleteObject(stored, cb)).isSuccess());
        assertEquals(404, call(cb -> QBCustomObjects.getObject("Conversation", id, cb)).getStatusCode());
        // Deleting an empty id list is expected to succeed as a no-op.
        assertTrue(call(cb -> QBCustomObjects.deleteObjects("Conversation", new StringifyArrayList<>(new ArrayList<String>()), cb)).isSuccess());
    }

    @Test
    public void privateMessageKeepsItsConversationExtension() throws Exception {
        call(QBAuth::createSession);
        QBUser bob = signIn(unique("bob"));
        QBUser ann = signIn(unique("ann"));

        // A login that is never sent is an error, not a success.
        XMPPWrapper nobody = new XMPPWrapper();
        BlockingQueue<String> logins = new LinkedBlockingQueue<>();
        // The connection is tried with the short chat login built from a null user.
        nobody.connect(QBChatUtils.getChatLoginShort((QBUser) null), "secret", callback(logins));
        // The callback helper prefixes errors with "error", so only the prefix is checked.
        assertTrue(logins.poll(10, TimeUnit.SECONDS).startsWith("error"));
        nobody.disconnect();

        // Bob listens over a bare XMPPWrapper, and his listener accepts only chat-type messages.
        XMPPWrapper bobConnection = new XMPPWrapper();
        bobConnection.connect(QBChatUtils.getChatLoginShort(bob), bob.getPassword(), callback(logins));
        assertEquals("success", logins.poll(10, TimeUnit.SECONDS));
        List<Message> received = new ArrayList<>();
        bobConnection.registerChat().addChatMessageListener(new ChatMessageListener() {
            @Override
            public void processMessage(Message message) {
                received.add(message);
            }

            @Override
            public boolean accept(Message.Type type) {
                return type == Message.Type.chat;
            }
        });

        // Kept in a variable because this callback stays attached to the shared logins queue,
        // which the check at the end of the test depends on.
        SessionCallback firstLogin = callback(logins);
        QBChatService.getInstance().loginWithUser(ann, firstLogin);
        assertEquals("success", logins.poll(10, TimeUnit.SECONDS));
        QBChatService.getInstance().startAutoSendPresence(50);
        QBPrivateChat annChat = QBChatService.getInstance().createChat();

        Message message = new Message(null, Message.Type.chat);
        message.setBody("Hello Bob");
        // Extension element extraParams with an empty namespace, carrying the conversation id and
        // a type as strings.
        DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
        extension.setValue("conversationId", "c0ffee");
        extension.setValue("type", "1");
        message.addExtension(extension);
        annChat.sendMessage(bob.getId(), message);

        // Idles the Robolectric main looper so anything posted to it runs, every 20 ms, until the
        // message arrives or ten seconds pass.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, received.size());
        Message got = received.get(0);
        assertEquals("Hello Bob", got.getBody());
        // The sender address is expected to begin with ann's id followed by a hyphen.
        assertEquals(String.valueOf(ann.getId()), got.getFrom().split("-")[0]);
        // Looked up by the same empty namespace it was created with.
        DefaultPacketExtension gotExtension = (DefaultPacketExtension) got.getExtension("");
        assertEquals("c0ffee", gotExtension.getValue("conversationId"));
        assertEquals("1", gotExtension.getValue("type"));

        // After a teardown the chat starts again with a new callback; the finished one hears nothing.
        QBChatService.getInstance().stopAutoSendPresence();
        QBChatService.getInstance().logout();
        // Exactly one success must follow the new login; if the earlier callback were still
        // reporting, a second entry would show up in the 500 ms wait.
        QBChatService.getInstance().loginWithUser(ann, callback(logins));
        assertEquals("success", logins.poll(10, TimeUnit.SECONDS));
        assertEquals(null, logins.poll(500, TimeUnit.MILLISECONDS));
        QBChatService.getInstance().logout();
        bobConnection.disconnect();
    }

    /**
     * Maps both login outcomes into one queue as "success" or "error <message>", so tests can wait
     * on the same queue with assertEquals or startsWith.
     */
    private static SessionCallback callback(BlockingQueue<String> outcomes) {
        return new SessionCallback() {
            @Override
            public void onLoginSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onLoginError(String errorMessage) {
                outcomes.add("error " + errorMessage);
            }
        };
    }
}
