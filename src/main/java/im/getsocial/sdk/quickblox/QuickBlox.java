package im.getsocial.sdk.quickblox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quickblox.core.QBSettings;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.users.model.QBUser;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.components.AvatarView;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.operations.PushNotifications;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

/**
 * The chat: starts and stops the QuickBlox connection for the signed-in user, holds the
 * conversations and the id caches the chat tasks share, sends messages, and adapts the conversation
 * list (blocked conversations hidden, latest activity first). Tasks run one at a time on the main
 * Blocker.
 */
public class QuickBlox extends BaseAdapter {

    private static final String LOG_TAG = "QuickBlox";

    private static QuickBlox singleton;

    /**
     * Filter of the game's chat; conversations are matched on it (null or "" = none).
     */
    public static String filter;

    /**
     * Conversations by custom object id.
     */
    public Map<String, Conversation> conversations = new ConcurrentHashMap<String, Conversation>();
    public QBUser quickBloxUser;
    public String quickBloxId;
    public String quickBloxSessionToken;
    public QBPrivateChat quickBloxPrivateChat;
    public Session.Entity getSocialSessionUser;
    public Entity getSocialUser;
    /**
     * True from the end of the start chain until teardown.
     */
    public volatile boolean up;

    private Map<String, String> quickBloxIds = Collections.synchronizedMap(new HashMap<String, String>());
    private Map<String, Entity> participants = Collections.synchronizedMap(new HashMap<String, Entity>());
    private Handler main = new Handler(Looper.getMainLooper());
    /**
     * The rows shown: accepted conversations, rebuilt on the main thread at each notification.
     */
    private ArrayList<Conversation> visible = new ArrayList<Conversation>();

    private boolean credentials;
    private boolean started;
    /**
     * Raised at each start and stop; links of an older start chain end without doing anything.
     */
    private volatile int generation;

    public interface OnConversationListener {
        void onConversation(Conversation conversation);
    }

    public interface OnParticipantsListener {
        void onParticipants();
    }

    public static synchronized QuickBlox getInstance() {
        if (singleton == null) {
            singleton = new QuickBlox();
        }
        return singleton;
    }

    private QuickBlox() {
        UserSession.getInstance().addUserSessionObserver(new UserSession.UserSessionObserver() {
            @Override
            public void onUserSessionUpdated(UserSession userSession) {
                check();
            }
        });
    }

    /**
     * Stores the game's chat application and filter; the chat may start from here on.
     */
    public void setCredentials(String appId, String authKey, String authSecret, String filter) {
        QBSettings.getInstance().setApplicationId(appId);
        QBSettings.getInstance().setAuthorizationKey(authKey);
        QBSettings.getInstance().setAuthorizationSecret(authSecret);
        QuickBlox.filter = filter;
        synchronized (this) {
            credentials = true;
        }
        check();
    }

    /**
     * Going offline tears the chat down; coming back starts it again.
     */
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            check();
        } else {
            stop();
        }
    }

    /**
     * Starts the chain once credentials, a verified user and connectivity are there. A user who
     * leaves or changes tears the chat down first and takes the conversations with them.
     */
    private synchronized void check() {
        Session session = Session.getInstance();
        Session.Entity user = session.has(Session.Entity.Type.USER) ? session.get(Session.Entity.Type.USER) : null;
        boolean verified = user != null && UserSession.getInstance().getState() == UserSession.State.verified
            && UserSession.getInstance().getUser() != null;

        if (started && (!verified || !user.getGuid().equals(getSocialSessionUser.getGuid()))) {
            stop();
            conversations.clear();
            notifyDataSetChanged();
        }
        if (!started && verified && credentials && OperationHandler.connectivity) {
            started = true;
            getSocialSessionUser = user;
            getSocialUser = UserSession.getInstance().getUser();
            Blocker.getMainBlocker().run(new StartStep(++ generation, 0));
        }
    }

    /**
     * Queues TearDown if the chat was started; a later start queues behind it.
     */
    private synchronized void stop() {
        if (started) {
            started = false;
            ++ generation;
            up = false;
            Blocker.getMainBlocker().run(new TearDown());
            notifyDataSetChanged();
        }
    }

    /**
     * One link of the start chain: CreateQuickBloxSession, SignInQuickBloxUser,
     * CreateQuickBloxChatSession, StartQuickBloxChatService, GetConversations, GetParticipants, then
     * up. A link queues its task and the next link only if the step before left its result (session
     * token, user, private chat); otherwise the chain stops and the chat is torn down.
     */
    private class StartStep extends Blocker.BlockerRunnable {
        private final int chain;
        private final int step;

        StartStep(int chain, int step) {
            this.chain = chain;
            this.step = step;
        }

        @Override
        public void run() {
            synchronized (QuickBlox.this) {
                if (chain != generation) {
                    success("Chat start dropped at step " + step);
                    return;
                }
                Blocker.BlockerRunnable task = null;
                switch (step) {
                    case 0:
                        quickBloxSessionToken = null;
                        quickBloxUser = null;
                        quickBloxId = null;
                        task = new CreateQuickBloxSession();
                        break;
                    case 1:
                        task = quickBloxSessionToken == null ? null : new SignInQuickBloxUser();
                        break;
                    case 2:
                        task = quickBloxUser == null ? null : new CreateQuickBloxChatSession();
                        break;
                    case 3:
                        task = new StartQuickBloxChatService();
                        break;
                    case 4:
                        task = quickBloxPrivateChat == null ? null : new GetConversations();
                        break;
                    case 5:
                        task = new GetParticipants();
                        break;
                    default:
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (chain == generation) {
                                    up = true;
                                    notifyDataSetChanged();
                                    // Loads the latest messages shown in the rows.
                                    for (Conversation conversation : conversations.values()) {
                                        if (conversation.getCount() == 0) {
                                            conversation.retrieveOlder(null);
                                        }
                                    }
                                }
                                success("Chat started");
                            }
                        });
                        return;
                }
                if (task == null) {
                    stop();
                    failure("Chat start stopped before step " + step);
                    return;
                }
                Blocker.getMainBlocker().run(task);
                Blocker.getMainBlocker().run(new StartStep(chain, step + 1));
                success("Chat start step " + step + " queued");
            }
        }
    }

    public String getQuickBloxIdNow(String guid) {
        return quickBloxIds.get(guid);
    }

    public void setQuickBloxIdNow(String guid, String quickBloxId) {
        quickBloxIds.put(guid, quickBloxId);
    }

    public void setParticipantNow(String quickBloxId, Entity participant) {
        participants.put(quickBloxId, participant);
    }

    public Entity getParticipant(String quickBloxId) {
        return participants.get(quickBloxId);
    }

    /**
     * Handles an incoming chat message on the Blocker.
     */
    public void processMessage(Message message) {
        Blocker.getMainBlocker().run(new ProcessMessage(message));
    }

    /**
     * Sends to every other participant (1 text, 2 changed, 3 removed, 4 image URL). Text and image
     * are also shown here, raise the others' unread counts, go to the history store (class
     * "ChatMessage") and are pushed to the others who have not blocked the conversation.
     */
    public void sendMessage(int type, String text, Conversation conversation) {
        ArrayList<String> others = new ArrayList<String>(conversation.getParticipants());
        others.remove(quickBloxId);
        send(type, text, conversation.getCustomObjectId(), others);
        if (type != 1 && type != 4) {
            return;
        }

        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setFrom(quickBloxId);
        message.setBody(text);
        MessageWithDate messageWithDate = new MessageWithDate(type, message);
        conversation.addMessage(messageWithDate);
        conversation.notifyDataSetChanged();
        conversation.raiseOthersUnreadCounts();
        notifyDataSetChanged();

        QBCustomObject stored = new QBCustomObject("ChatMessage");
        stored.setParentId(conversation.getCustomObjectId());
        stored.getFields().put("sender", quickBloxId);
        stored.getFields().put("type", String.valueOf(type));
        stored.getFields().put("text", text);
        stored.getFields().put("date", String.valueOf(messageWithDate.getDate()));
        QBCustomObjects.createObject(stored, null);

        PushNotifications push = new PushNotifications();
        for (String id : others) {
            Entity other = getParticipant(id);
            if (other != null && conversation.isAccepted(id)) {
                push.users.add(other.getEntityBasic().getGuid());
            }
        }
        push.message = text;
        push.conversationId = conversation.getCustomObjectId();
        if (!push.users.isEmpty()) {
            OperationHandler.getInstance().sendOperation(push);
        }
    }

    /**
     * One new message per recipient: the private chat sets its "to", and a queued packet is written
     * later. The element in the empty namespace carries conversationId and type.
     */
    private void send(int type, String text, String conversationId, List<String> recipients) {
        for (String recipient : recipients) {
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.setBody(text);
            DefaultPacketExtension extension = new DefaultPacketExtension("extraParams", "");
            extension.setValue("conversationId", conversationId);
            extension.setValue("type", String.valueOf(type));
            message.addExtension(extension);
            try {
                quickBloxPrivateChat.sendMessage(Integer.parseInt(recipient), message);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Could not send message to " + recipient + ", " + e.getMessage());
            }
        }
    }

    /**
     * Finds or creates the one-to-one conversation of the current user with this user; the listener
     * gets null when either has no chat account.
     */
    public void retrieveConversation(Entity user, OnConversationListener onConversationListener) {
        ResourceFactory<Entity> users = new ResourceFactory<Entity>(Entity.class);
        users.add(UserSession.getInstance().getUser());
        users.add(user);
        Blocker.getMainBlocker().run(new GetQuickBloxIds(users));
        Blocker.getMainBlocker().run(new GetConversation(users, onConversationListener));
    }

    public void createConversation(ResourceFactory<Entity> users, String avatarUrl, String name, OnConversationListener onConversationListener) {
        Blocker.getMainBlocker().run(new GetQuickBloxIds(users));
        Blocker.getMainBlocker().run(new CreateConversation(users, avatarUrl, name, onConversationListener));
    }

    /**
     * Sets name, avatar and participants; participants who were dropped (other than the current
     * user) are then told with a type-3 message.
     */
    public void updateConversation(final Conversation conversation, ResourceFactory<Entity> users, String avatarUrl, String name) {
        final ArrayList<String> dropped = new ArrayList<String>(conversation.getParticipants());
        Blocker.getMainBlocker().run(new GetQuickBloxIds(users));
        Blocker.getMainBlocker().run(new UpdateConversation(conversation, users, avatarUrl, name));
        Blocker.getMainBlocker().run(new Blocker.BlockerRunnable() {
            @Override
            public void run() {
                dropped.removeAll(conversation.getParticipants());
                dropped.remove(quickBloxId);
                send(3, conversation.getName(), conversation.getCustomObjectId(), dropped);
                success("Removed participants told: " + dropped.size());
            }
        });
    }

    /**
     * Updates the conversation without the current user.
     */
    public void leaveConversation(Conversation conversation) {
        ResourceFactory<Entity> users = new ResourceFactory<Entity>(Entity.class);
        for (String id : conversation.getParticipants()) {
            if (!id.equals(quickBloxId) && getParticipant(id) != null) {
                users.add(getParticipant(id));
            }
        }
        updateConversation(conversation, users, conversation.getAvatar(), conversation.getName());
    }

    /**
     * Accepts or blocks the conversation for the current user.
     */
    public void changeAcceptedValue(Conversation conversation, boolean accepted) {
        Blocker.getMainBlocker().run(new ChangeAcceptedValue(conversation, accepted));
    }

    /**
     * Runs at once on the main thread, else posts there.
     */
    void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            main.post(runnable);
        }
    }

    /**
     * Always delivered on the main thread: rebuilds the rows and hands the number of conversations
     * with unread messages to NotificationCenter.
     */
    @Override
    public void notifyDataSetChanged() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                visible.clear();
                int unread = 0;
                for (Conversation conversation : conversations.values()) {
                    if (conversation.isAccepted()) {
                        visible.add(conversation);
                        unread += conversation.getUnreadCount() > 0 ? 1 : 0;
                    }
                }
                Collections.sort(visible, new Comparator<Conversation>() {
                    @Override
                    public int compare(Conversation a, Conversation b) {
                        long difference = lastDate(b) - lastDate(a);
                        return difference > 0 ? 1 : (difference < 0 ? -1 : 0);
                    }
                });
                NotificationCenter.getInstance().setNumberOfUnreadConversations(unread);
                QuickBlox.super.notifyDataSetChanged();
            }
        });
    }

    private static long lastDate(Conversation conversation) {
        return conversation.getCount() == 0 ? 0 : conversation.getItem(conversation.getCount() - 1).getDate();
    }

    @Override
    public int getCount() {
        return visible.size();
    }

    @Override
    public Conversation getItem(int position) {
        return visible.get(position);
    }

    /**
     * Any known conversation by id, blocked ones included; null if unknown.
     */
    public Conversation getItem(String conversationId) {
        return conversations.get(conversationId);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Row row = view instanceof Row ? (Row) view : new Row(parent.getContext());
        row.show(visible.get(position));
        return row;
    }

    /**
     * A conversation row: avatar, name, last text message and the unread count, on the unread
     * colour while there is one.
     */
    private static class Row extends LinearLayout {
        private AvatarView avatar;
        private TextView name;
        private TextView last;
        private TextView unread;
        private String url;

        Row(Context context) {
            super(context);
            Utilities.Scaler scaler = new Utilities.Scaler(context);
            Configuration configuration = GetSocial.getInstance().getConfiguration();
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, scaler.scale(64)));

            LayoutParams params = new LayoutParams(scaler.scale(44), scaler.scale(44));
            params.setMargins(scaler.scale(10), 0, scaler.scale(10), 0);
            avatar = new AvatarView(context);
            avatar.setLayoutParams(params);
            avatar.setRoundSquare(true);
            addView(avatar);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(texts);

            name = new TextView(context);
            Utilities.setTextStyle(name, configuration.getTextStyle("entity"));
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);

            last = new TextView(context);
            Utilities.setTextStyle(last, configuration.getTextStyle("content"));
            last.setSingleLine(true);
            last.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(last);

            unread = new TextView(context);
            Utilities.setTextStyle(unread, configuration.getTextStyle("entity"));
            unread.setPadding(scaler.scale(10), 0, scaler.scale(10), 0);
            addView(unread);
        }

        void show(Conversation conversation) {
            Configuration configuration = GetSocial.getInstance().getConfiguration();
            int count = conversation.getUnreadCount();
            setBackgroundColor(configuration.getColor(count > 0 ? "listItemUnread" : "listItemRead"));
            unread.setText(count > 0 ? String.valueOf(count) : "");
            name.setText(conversation.getName());
            MessageWithDate message = conversation.getCount() == 0 ? null : conversation.getItem(conversation.getCount() - 1);
            last.setText(message != null && message.getType() == 1 ? message.getMessage().getBody() : "");

            // The image is loaded again only when the URL changes, so refreshes do not flicker.
            String avatarUrl = conversation.getAvatar();
            if (avatarUrl != null && avatarUrl.equals(url)) {
                return;
            }
            url = avatarUrl;
            avatar.setTag(null);
            avatar.setBitmap(configuration.getBitmap(conversation.isGroup() ? "placeholderChatGroupAvatar" : "defaultAvatar"));
            if (avatarUrl != null && avatarUrl.length() > 0) {
                GetImage getImage = new GetImage(avatarUrl, avatar.getWidth(), avatar.getHeight());
                OperationObserver observer = new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // Only the latest request of this row sets the image.
                        if (avatar.getTag() == this) {
                            avatar.setBitmap(((GetImage) operation).bitmap);
                        }
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                    }
                };
                getImage.setObserver(observer);
                avatar.setTag(observer);
                OperationHandler.getInstance().sendOperation(getImage);
            }
        }
    }
}
