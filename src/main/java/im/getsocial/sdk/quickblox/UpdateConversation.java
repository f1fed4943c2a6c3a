/*
 * Rewrites a conversation's name, avatar and participants from a list of GetSocial users. When no
 * participant has a known QuickBlox id, it deletes the conversation on QuickBlox. Otherwise it
 * pushes the changed fields and then sends a message. Local state on the QuickBlox singleton
 * changes before either network call, and the outcome is reported from the callback.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.module.custom.QBCustomObjects;

import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.resources.EntityBasic;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;

public class UpdateConversation extends Blocker.BlockerRunnable {

    private Conversation conversation;
    private ResourceFactory<Entity> getSocialUsers;
    private String imageUrl;
    private String groupName;

    public UpdateConversation(Conversation conversation, ResourceFactory<Entity> getSocialUsers, String imageUrl, String groupName) {
        this.conversation = conversation;
        this.getSocialUsers = getSocialUsers;
        this.imageUrl = imageUrl;
        this.groupName = groupName;
    }

    @Override
    public void run() {
        String[] names = new String[getSocialUsers.size()];
        ArrayList<String> quickBloxUserIds = new ArrayList<String>();
        for(int i = 0; i < names.length; i++) {
            EntityBasic entityBasic = getSocialUsers.get(i).getEntityBasic();
            // One id per user, in list order. Users without a known QuickBlox id are skipped.
            String quickBloxUserId = QuickBlox.getInstance().getQuickBloxIdNow(entityBasic.getGuid());
            if (quickBloxUserId != null) quickBloxUserIds.add(quickBloxUserId);
            names[i] = entityBasic.getDisplayName();
        }

        // These setters change only the local object. sendFieldsToQuickBlox below sends them to
        // the server.
        conversation.setName(groupName);
        conversation.setAvatar(imageUrl);
        conversation.setParticipants(quickBloxUserIds);

        // If the current quickBloxId is "42" and the participants are ["7","9"], the conversation
        // is removed from the local map by its custom object id. This happens before the server
        // call, whatever that call's outcome.
        if (!quickBloxUserIds.contains(QuickBlox.getInstance().quickBloxId)) {
            QuickBlox.getInstance().conversations.remove(conversation.getCustomObjectId());
        }
        QuickBlox.getInstance().notifyDataSetChanged();

        // An empty list means no user had a known QuickBlox id, for example all lookups returned
        // null. In that case the whole custom object is deleted instead of updated.
        if (quickBloxUserIds.size() == 0) {
            QBCustomObjects.deleteObject(conversation.getCustomObject(), new QBCallback() {
                @Override
                public void onComplete(Result result, Object arg1) {
                    // Forwards to the one-argument handler so both callback variants behave the
                    // same.
                    Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                    onComplete(result);
                }

                @Override
                public void onComplete(Result result) {
                    if(result.isSuccess())
                        success("QuickBlox Conversation deleted, " + conversation.getCustomObjectId());
                    else
                        failure("Could not delete QuickBlox Conversation, " +  conversation.getCustomObjectId());
                }
            });
        } else {
            // The list names the fields to send. acceptedValues, unreadCounts and permissions go
            // out as they already stand on the conversation, because they are not set here.
            conversation.sendFieldsToQuickBlox(new String[]{"name", "avatar", "participants", "acceptedValues", "unreadCounts", "permissions"}, new QBCallback() {
                @Override
                public void onComplete(Result result, Object arg1) {
                    Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                    onComplete(result);
                }

                @Override
                public void onComplete(Result result) {
                    if (result.isSuccess()) {
                        // A message carrying the conversation name is sent only after the server
                        // confirms the update, and before success is reported.
                        QuickBlox.getInstance().sendMessage(2, conversation.getName(), conversation);
                        success("QuickBlox Conversation updated, " +  conversation.getCustomObjectId());
                    } else
                        failure("Could not update QuickBlox Conversation, " +  conversation.getCustomObjectId());
                }
            });
        }
    }
}
