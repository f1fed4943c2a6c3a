/*
 * Builds a "Conversation" custom object from the QuickBlox ids cached for the given users, creates
 * it remotely, and reports the outcome on the main thread. run collects the distinct known ids and
 * exits early with null if fewer than two remain; otherwise it fills the object's fields and
 * permissions and starts the asynchronous create. Both the early exit and the create callback go
 * through finish, which stores the new conversation, refreshes the list, calls the listener and
 * ends the task. The ids are read from the shared cache, so they must already be stored when run
 * executes.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectResult;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;

/**
 * Creates a conversation object for the users whose QuickBlox ids are known (GetQuickBloxIds runs
 * first). Without a group name it is a one-to-one conversation.
 */
public class CreateConversation extends Blocker.BlockerRunnable {

    private ResourceFactory<Entity> users;
    private String imageUrl;
    private String groupName;
    private QuickBlox.OnConversationListener onConversationListener;

    public CreateConversation(ResourceFactory<Entity> users, String imageUrl, String groupName, QuickBlox.OnConversationListener onConversationListener) {
        this.users = users;
        this.imageUrl = imageUrl;
        this.groupName = groupName;
        this.onConversationListener = onConversationListener;
    }

    @Override
    public void run() {
        // The three lists run in parallel, so index i of each belongs to participant i; each
        // participant starts accepted and with no unread messages.
        ArrayList<String> participants = new ArrayList<String>();
        ArrayList<String> acceptedValues = new ArrayList<String>();
        ArrayList<String> unreadCounts = new ArrayList<String>();
        for (Entity user : users) {
            String quickBloxId = QuickBlox.getInstance().getQuickBloxIdNow(user.getEntityBasic().getGuid());
            // Users with no cached id are skipped, and a repeated id is added once, which keeps
            // the three lists the same length.
            if (quickBloxId != null && !participants.contains(quickBloxId)) {
                participants.add(quickBloxId);
                acceptedValues.add("true");
                unreadCounts.add("0");
            }
        }
        // For example, the current user plus one user without a chat account leaves a single id,
        // so the listener gets null and the task fails.
        if (participants.size() < 2) {
            finish(null);
            return;
        }

        QBCustomObject customObject = new QBCustomObject("Conversation");
        customObject.getFields().put("participants", participants);
        customObject.getFields().put("acceptedValues", acceptedValues);
        customObject.getFields().put("unreadCounts", unreadCounts);
        customObject.getFields().put("name", groupName);
        customObject.getFields().put("avatar", imageUrl);
        customObject.getFields().put("gameGuid", Session.getInstance().get(Session.Entity.Type.GAME).getGuid());
        // An empty filter is left unset: GetConversations looks for an empty filter as null.
        customObject.getFields().put("filter", QuickBlox.filter == null || QuickBlox.filter.isEmpty() ? null : QuickBlox.filter);
        customObject.setPermission(Conversation.permissions(participants));

        QBCustomObjects.createObject(customObject, new QBCallback() {
            @Override
            public void onComplete(Result result, Object context) {
                onComplete(result);
            }

            @Override
            public void onComplete(Result result) {
                Conversation conversation = null;
                try {
                    if (result.isSuccess()) {
                        // If the result cannot be turned into a Conversation, the error is logged
                        // and handled like a failed create, so the listener gets null.
                        conversation = new Conversation(((QBCustomObjectResult) result).getCustomObject());
                    }
                } catch (Exception e) {
                    Log.w(logTag, "Unusable conversation created, " + e.getMessage());
                }
                finish(conversation);
            }
        });
    }

    /**
     * On the main thread: a new conversation joins the list, then the listener hears of it (or of
     * null) and the task reports.
     */
    private void finish(final Conversation conversation) {
        QuickBlox.getInstance().runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (conversation != null) {
                        // The key is the custom object id, the same key that getItem(String) looks
                        // up.
                        QuickBlox.getInstance().conversations.put(conversation.getCustomObjectId(), conversation);
                        QuickBlox.getInstance().notifyDataSetChanged();
                    }
                    // The listener is called even for null, and before the task ends; if it
                    // throws, the task fails, but the conversation stays in the map.
                    onConversationListener.onConversation(conversation);
                    if (conversation != null) {
                        success("Conversation created, " + conversation.getCustomObjectId());
                    } else {
                        failure("Could not create conversation");
                    }
                } catch (Exception e) {
                    failure(e);
                }
            }
        });
    }
}
