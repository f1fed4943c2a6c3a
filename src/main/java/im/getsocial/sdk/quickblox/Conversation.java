package im.getsocial.sdk.quickblox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.model.QBPermissions;
import com.quickblox.module.custom.model.QBPermissionsLevel;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;

import im.getsocial.sdk.UI.components.ChatMessage;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * One conversation: a custom object of class "Conversation" with the participants' QuickBlox ids and,
 * per participant at the same index, acceptedValues ("true"/"false") and unreadCounts; plus name,
 * avatar, gameGuid and filter. As an adapter it lists the messages loaded so far, oldest first.
 */
public class Conversation extends BaseAdapter {

    /**
     * Messages read from the history store per retrieveOlder call.
     */
    private static final int PAGE = 20;

    private QBCustomObject customObject;
    private ArrayList<MessageWithDate> messages = new ArrayList<MessageWithDate>();
    private OnConversationChangedListener onConversationChangedListener;

    /**
     * Listeners of the history request in flight; null when none is. Touched on the main thread only.
     */
    private ArrayList<OnOlderRetrievedListener> waiting;

    public interface OnOlderRetrievedListener {
        void onOlderRetrieved(int count);
    }

    public interface OnConversationChangedListener {
        void onRemovedFromConversation();
        void onConversationChanged();
    }

    /**
     * Throws IllegalArgumentException for an object with fewer than two participants or with
     * per-participant arrays of another length.
     */
    public Conversation(QBCustomObject customObject) {
        int participants = list(customObject, "participants").size();
        if (participants < 2 || list(customObject, "acceptedValues").size() != participants
            || list(customObject, "unreadCounts").size() != participants) {
            throw new IllegalArgumentException("Unusable conversation " + customObject.getCustomObjectId());
        }
        setCustomObject(customObject);
    }

    public QBCustomObject getCustomObject() {
        return customObject;
    }

    /**
     * Takes over a (newer) copy of the object. The per-participant arrays are cut or padded
     * (accepted, no unread messages) to the number of participants.
     */
    public void setCustomObject(QBCustomObject customObject) {
        this.customObject = customObject;
        put(list(customObject, "participants"), list(customObject, "acceptedValues"), list(customObject, "unreadCounts"));
    }

    public String getCustomObjectId() {
        return customObject.getCustomObjectId();
    }

    /**
     * The participants' QuickBlox ids (the live list; callers do not change it).
     */
    public ArrayList<String> getParticipants() {
        return field("participants");
    }

    /**
     * Replaces the participants; the accepted value and unread count of a remaining participant
     * move with them, new ones start accepted with no unread messages.
     */
    public void setParticipants(ArrayList<String> participants) {
        ArrayList<String> before = getParticipants();
        ArrayList<String> accepted = new ArrayList<String>();
        ArrayList<String> unread = new ArrayList<String>();
        for (String id : participants) {
            int i = before.indexOf(id);
            accepted.add(i == -1 ? "true" : field("acceptedValues").get(i));
            unread.add(i == -1 ? "0" : field("unreadCounts").get(i));
        }
        put(new ArrayList<String>(participants), accepted, unread);
    }

    /**
     * A group is created with a name; a one-to-one conversation has none, whatever its size.
     */
    public boolean isGroup() {
        String name = text("name");
        return name != null && name.length() > 0;
    }

    /**
     * The group's name, or for one-to-one the other participant's display name ("" while unknown).
     */
    public String getName() {
        if (isGroup()) {
            return text("name");
        }
        Entity other = getOther();
        return other == null ? "" : other.getEntityBasic().getDisplayName();
    }

    public void setName(String name) {
        customObject.getFields().put("name", name);
    }

    /**
     * The group's avatar URL, or for one-to-one the other participant's avatar (null while unknown).
     */
    public String getAvatar() {
        if (isGroup()) {
            return text("avatar");
        }
        Entity other = getOther();
        return other == null ? null : other.getEntityBasic().getAvatar();
    }

    public void setAvatar(String avatar) {
        customObject.getFields().put("avatar", avatar);
    }

    /**
     * The first participant other than the current user, as resolved so far (may be null).
     */
    public Entity getOther() {
        for (String id : getParticipants()) {
            if (!id.equals(QuickBlox.getInstance().quickBloxId)) {
                return QuickBlox.getInstance().getParticipant(id);
            }
        }
        return null;
    }

    /**
     * False once the current user has blocked the conversation.
     */
    public boolean isAccepted() {
        return isAccepted(QuickBlox.getInstance().quickBloxId);
    }

    /**
     * False once this participant has blocked the conversation.
     */
    boolean isAccepted(String quickBloxId) {
        int i = getParticipants().indexOf(quickBloxId);
        return i == -1 || !"false".equals(field("acceptedValues").get(i));
    }

    public void setAccepted(boolean accepted) {
        int i = myIndex();
        if (i != -1) {
            field("acceptedValues").set(i, String.valueOf(accepted));
        }
    }

    /**
     * The current user's unread count.
     */
    public int getUnreadCount() {
        int i = myIndex();
        return i == -1 ? 0 : Integer.parseInt(field("unreadCounts").get(i));
    }

    /**
     * Sets the current user's unread count to 0 and, if it was not, stores that on the server.
     */
    public void zeroMyUnreadCount() {
        if (getUnreadCount() > 0) {
            field("unreadCounts").set(myIndex(), "0");
            sendFieldsToQuickBlox(new String[] { "unreadCounts" }, null);
            QuickBlox.getInstance().notifyDataSetChanged();
        }
    }

    /**
     * Raises every other participant's unread count by one and stores the counts on the server.
     */
    void raiseOthersUnreadCounts() {
        ArrayList<String> unread = field("unreadCounts");
        int mine = myIndex();
        for (int i = 0; i < unread.size(); ++ i) {
            if (i != mine) {
                unread.set(i, String.valueOf(Integer.parseInt(unread.get(i)) + 1));
            }
        }
        sendFieldsToQuickBlox(new String[] { "unreadCounts" }, null);
    }

    /**
     * Updates only the named fields of the server object; "permissions" stands for the object's
     * permissions, rebuilt from the current participants.
     */
    public void sendFieldsToQuickBlox(String[] fieldNames, QBCallback callback) {
        QBCustomObject update = new QBCustomObject("Conversation");
        update.setCustomObjectId(getCustomObjectId());
        for (String name : fieldNames) {
            if (name.equals("permissions")) {
                update.setPermission(permissions(getParticipants()));
            } else {
                Object value = customObject.getFields().get(name);
                // Lists are copied: the request is written later on another thread.
                update.getFields().put(name, value instanceof List ? new ArrayList<Object>((List<?>) value) : value);
            }
        }
        QBCustomObjects.updateObject(update, callback);
    }

    /**
     * Read and update rights for exactly the participants, so each of them can change the per-participant arrays.
     */
    static QBPermissions permissions(List<String> participants) {
        QBPermissions permissions = new QBPermissions();
        permissions.setReadPermission(new QBPermissionsLevel("open_for_users_ids", new ArrayList<String>(participants)));
        permissions.setUpdatePermission(new QBPermissionsLevel("open_for_users_ids", new ArrayList<String>(participants)));
        return permissions;
    }

    /**
     * Appends a live message. One from someone else raises the current user's unread count here;
     * its sender has raised it on the server.
     */
    public void addMessage(MessageWithDate message) {
        messages.add(message);
        String sender = sender(message.getMessage());
        int i = myIndex();
        if (i != -1 && sender != null && !sender.equals(QuickBlox.getInstance().quickBloxId)) {
            field("unreadCounts").set(i, String.valueOf(getUnreadCount() + 1));
        }
    }

    public void clear() {
        messages.clear();
    }

    /**
     * Loads the page of history before the messages held (class "ChatMessage", _parent_id = this
     * conversation, newest first by date), prepends it and tells the listener on the main thread how
     * many came (0 on failure). A call while a load is running only waits for that load.
     */
    public void retrieveOlder(OnOlderRetrievedListener listener) {
        if (waiting != null) {
            if (listener != null) {
                waiting.add(listener);
            }
            return;
        }
        waiting = new ArrayList<OnOlderRetrievedListener>();
        if (listener != null) {
            waiting.add(listener);
        }

        QBCustomObjectRequestBuilder request = new QBCustomObjectRequestBuilder();
        request.eq("_parent_id", getCustomObjectId());
        request.sortDesc("date");
        request.setPagesLimit(PAGE);
        request.setPagesSkip(messages.size());

        QBCustomObjects.getObjects("ChatMessage", request, new QBCallback() {
            @Override
            public void onComplete(Result result, Object context) {
                onComplete(result);
            }

            @Override
            public void onComplete(Result result) {
                final ArrayList<MessageWithDate> older = new ArrayList<MessageWithDate>();
                try {
                    if (result.isSuccess()) {
                        for (QBCustomObject stored : ((QBCustomObjectLimitedResult) result).getCustomObjects()) {
                            Message message = new Message();
                            message.setType(Message.Type.chat);
                            message.setFrom(String.valueOf(stored.getFields().get("sender")));
                            message.setBody(String.valueOf(stored.getFields().get("text")));
                            MessageWithDate withDate = new MessageWithDate(Integer.parseInt(String.valueOf(stored.getFields().get("type"))), message);
                            withDate.setDate(Long.parseLong(String.valueOf(stored.getFields().get("date"))));
                            // Newest first from the server, oldest first here.
                            older.add(0, withDate);
                        }
                    } else {
                        Log.w("QuickBlox", "Could not retrieve older messages of " + getCustomObjectId());
                    }
                } catch (Exception e) {
                    Log.w("QuickBlox", "Could not read older messages of " + getCustomObjectId() + ", " + e.getMessage());
                    older.clear();
                }
                QuickBlox.getInstance().runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<OnOlderRetrievedListener> listeners = waiting;
                        waiting = null;
                        messages.addAll(0, older);
                        notifyDataSetChanged();
                        QuickBlox.getInstance().notifyDataSetChanged();
                        for (OnOlderRetrievedListener listener : listeners) {
                            listener.onOlderRetrieved(older.size());
                        }
                    }
                });
            }
        });
    }

    public OnConversationChangedListener getOnConversationChangedListener() {
        return onConversationChangedListener;
    }

    public void setOnConversationChangedListener(OnConversationChangedListener onConversationChangedListener) {
        this.onConversationChangedListener = onConversationChangedListener;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public MessageWithDate getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Mine on the right without author; others' on the left with their avatar and name.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ChatMessage row = view instanceof ChatMessage ? (ChatMessage) view : new ChatMessage(parent.getContext());
        MessageWithDate message = messages.get(position);
        String sender = sender(message.getMessage());
        boolean mine = sender != null && sender.equals(QuickBlox.getInstance().quickBloxId);
        Entity author = mine || sender == null ? null : QuickBlox.getInstance().getParticipant(sender);

        row.isMine(mine);
        if (author != null && author.getEntityBasic().getAvatar() != null) {
            row.setAvatar(author.getEntityBasic().getAvatar());
        }
        row.setMessage(message);
        row.setDate(author == null ? null : author.getEntityBasic().getDisplayName(), message.getDate());
        return row;
    }

    /**
     * The sender's QuickBlox id: the part of "from" before the first hyphen ("42-7@host" gives "42").
     */
    static String sender(Message message) {
        return message.getFrom() == null ? null : message.getFrom().split("-")[0];
    }

    private int myIndex() {
        return getParticipants().indexOf(QuickBlox.getInstance().quickBloxId);
    }

    private String text(String name) {
        Object value = customObject.getFields().get(name);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> field(String name) {
        return (ArrayList<String>) customObject.getFields().get(name);
    }

    private void put(ArrayList<String> participants, ArrayList<String> accepted, ArrayList<String> unread) {
        while (accepted.size() < participants.size()) {
            accepted.add("true");
        }
        while (unread.size() < participants.size()) {
            unread.add("0");
        }
        customObject.getFields().put("participants", participants);
        customObject.getFields().put("acceptedValues", new ArrayList<String>(accepted.subList(0, participants.size())));
        customObject.getFields().put("unreadCounts", new ArrayList<String>(unread.subList(0, participants.size())));
    }

    /**
     * A copy of an array field as strings; empty when the field is missing or not an array.
     */
    private static ArrayList<String> list(QBCustomObject customObject, String name) {
        ArrayList<String> list = new ArrayList<String>();
        Object value = customObject.getFields().get(name);
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
