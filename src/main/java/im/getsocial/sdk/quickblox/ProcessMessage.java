/*
 * Handles one incoming XMPP chat message as a blocking task by reading a conversation id and a
 * numeric type from the message's extension, then making sure the conversation is in the local map
 * before acting on it. A conversation that is not in the map is fetched from QuickBlox custom
 * objects by an asynchronous query, stored, and then handled like a known one. Changes to the
 * shared conversations map, the message lists and the listeners are posted as runnables to the
 * GetSocial controller. The success and failure calls report the outcome from whichever callback
 * or runnable finishes the work.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.model.QBCustomObject;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.custom.result.QBCustomObjectResult;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class ProcessMessage extends Blocker.BlockerRunnable {
    private QuickBlox quickBlox = QuickBlox.getInstance();
    private Message message;
    /**
     * Parsed in run and read later by the callbacks, the posted runnables and processMessage, so
     * it must be set before any of them runs.
     */
    private int type;

    public ProcessMessage(Message message) {
        this.message = message;
    }

    @Override
    public void run() {
        String conversationId = null;
        // The extension is looked up by an empty element name; if the message has none,
        // extraExtension is null and the next line throws.
        DefaultPacketExtension extraExtension = (DefaultPacketExtension) message.getExtension("");
        conversationId = extraExtension.getValue("conversationId");
        // Integer.valueOf throws NumberFormatException when the type value is missing or not
        // numeric.
        type = Integer.valueOf(extraExtension.getValue("type"));

        // A text or image the server stored while this user was offline is already in the history
        // and the unread counts that the start chain loads.
        if ((type == 1 || type == 4) && message.getExtension("urn:xmpp:delay") != null) {
            success("Message stored offline, loaded with the conversation");
            return;
        }

        // This check comes after the delay test, so a delayed text or image message without an id
        // still ends in success.
        if (conversationId == null) {
            throw new NullPointerException("Message did not contain a conversation id");
        }

        // The map is keyed by the conversation's custom object id, the same key used by put and
        // remove below.
        Conversation conversation = quickBlox.conversations.get(conversationId);

        if (conversation == null) {
            // The query needs the id to match and the current user's id to be in participants, and
            // adds or-conditions on the game guid and the filter.
            QBCustomObjectRequestBuilder request = new QBCustomObjectRequestBuilder();
            request.setPagesLimit(100);
            request.eq("_id", conversationId);
            request.in("participants", QuickBlox.getInstance().quickBloxUser.getId());
            request.or("gameGuid", Session.getInstance().get(Session.Entity.Type.GAME).getGuid());
            if (QuickBlox.filter != null && !QuickBlox.filter.isEmpty()) {
                request.or("filter", QuickBlox.filter);
            } else {
                // With no filter configured, the condition compares against null instead of being
                // left out.
                request.or("filter", (String) null);
            }

            QBCustomObjects.getObjects("Conversation", request, new QBCallback() {
                @Override
                public void onComplete(Result result, Object o) {
                    // Delegates to the one-argument overload so both callback forms run the same
                    // handling.
                    Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                    this.onComplete(result);
                }

                @Override
                public void onComplete(Result result) {
                    try {
                        if (result.isSuccess()) {
                            try {
                                // The cast relies on getObjects returning a limited result that
                                // holds a list.
                                List<QBCustomObject> qbCustomObjects = ((QBCustomObjectLimitedResult) result).getCustomObjects();
                                // An empty list is thrown as IllegalArgumentException, caught
                                // below and reported as success, so an unknown or inaccessible
                                // conversation does not fail the task.
                                if (qbCustomObjects.size() == 0) {
                                    throw new IllegalArgumentException("Request did not yield a conversation");
                                }
                                // Only the first match is used; since the query matches on _id,
                                // more than one result is not expected.
                                final Conversation conversation = new Conversation(qbCustomObjects.get(0));
                                // Participants are requested before the map update is posted.
                                ProcessMessage.this.run(new GetParticipants(conversation));
                                GetSocial.getController().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The map is only written inside the posted runnable,
                                            // so readers on the controller see the conversation
                                            // and the data-change notice together.
                                            quickBlox.conversations.put(conversation.getCustomObjectId(), conversation);
                                            quickBlox.notifyDataSetChanged();
                                            // type 2: conversation changed, fetching it already covers the update
                                            if (type != 2) {
                                                processMessage(conversation);
                                            } else {
                                                success("Process message procedure for TYPE_CHANGED completed");
                                            }
                                        } catch (Exception e) {
                                            failure(e);
                                        }
                                    }
                                });
                            } catch (IllegalArgumentException e) {
                                ProcessMessage.this.success("Ignoring insane conversation");
                            }
                        } else {
                            ProcessMessage.this.failure("Could not retrieve conversation from QuickBlox");
                        }
                    } catch (Exception e) {
                        ProcessMessage.this.failure(e);
                    }
                }
            });
        } else {
            // The sender id is the part of the sender address before the first hyphen, for example
            // "123-456@host" gives "123".
            String from = message.getFrom() == null ? null : message.getFrom().split("-")[0];
            // Fetches the sender only when it is not yet a known participant; processing continues
            // without waiting for that fetch.
            if (from != null && quickBlox.getParticipant(from) == null) {
                ProcessMessage.this.run(new GetParticipants(new ArrayList<String>(Arrays.asList(from)), null));
            }

            processMessage(conversation);
        }
    }

    /**
     * Dispatches on type for a conversation that is already in the map; every branch except the
     * ignored case completes inside an asynchronous callback or a posted runnable.
     */
    private void processMessage(final Conversation conversation) {
        // Messages for a conversation that is not accepted only report success and change nothing.
        if (conversation.isAccepted()) {

            // 1: chat, 2: changed, 3: removed, 4: image
            switch (type) {
                // Chat text is appended to the conversation, then both the conversation and the
                // global list are told their data changed.
                case 1:
                    GetSocial.getController().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                conversation.addMessage(new MessageWithDate(type, message));
                                conversation.notifyDataSetChanged();
                                QuickBlox.getInstance().notifyDataSetChanged();

                                success("Process message procedure for TYPE_CHAT completed");
                            } catch (Exception e) {
                                failure(e);
                            }
                        }
                    });
                    break;
                case 2:
                    // Reloads the single custom object so the local conversation takes on the
                    // server's new state, including its participants.
                    QBCustomObjects.getObject("Conversation", conversation.getCustomObjectId(), new QBCallback() {
                        @Override
                        public void onComplete(Result result, Object o) {
                            Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                            this.onComplete(result);
                        }

                        @Override
                        public void onComplete(Result result) {
                            try {
                                if (result.isSuccess()) {
                                    QBCustomObject qbCustomObject = ((QBCustomObjectResult) result).getCustomObject();
                                    // The new object is set in the callback, while listener and
                                    // global notices run later on the controller.
                                    conversation.setCustomObject(qbCustomObject);

                                    // Participants are requested again, since a change can add
                                    // members.
                                    ProcessMessage.this.run(new GetParticipants(conversation));
                                    GetSocial.getController().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The listener is optional; without one only the
                                            // global list is notified.
                                            if (conversation.getOnConversationChangedListener() != null) {
                                                conversation.getOnConversationChangedListener().onConversationChanged();
                                            }
                                            QuickBlox.getInstance().notifyDataSetChanged();
                                            success("Process message procedure for TYPE_CHANGED completed");
                                        }
                                    });
                                } else {
                                    // Reports failure when the server call is unsuccessful; an
                                    // exception thrown while handling the result is caught below
                                    // and also reported as failure.
                                    failure("Could not retrieve changed conversation");
                                }
                            } catch (Exception e) {
                                failure(e);
                            }
                        }
                    });
                    break;
                // The listener is told of the removal before the entry leaves the map, so it can
                // still see the conversation there.
                case 3:
                    GetSocial.getController().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (conversation.getOnConversationChangedListener() != null) {
                                    conversation.getOnConversationChangedListener().onRemovedFromConversation();
                                }
                                // Removing by custom object id mirrors the put used when the
                                // conversation was fetched.
                                quickBlox.conversations.remove(conversation.getCustomObjectId());
                                quickBlox.notifyDataSetChanged();

                                success("Process message procedure for TYPE_REMOVED completed");
                            } catch (Exception e) {
                                failure(e);
                            }
                        }
                    });
                    break;
                // Image messages follow the same path as chat text; MessageWithDate receives the
                // type so the two kinds can be told apart.
                case 4:
                    GetSocial.getController().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                conversation.addMessage(new MessageWithDate(type, message));
                                conversation.notifyDataSetChanged();
                                QuickBlox.getInstance().notifyDataSetChanged();

                                success("Process message procedure for TYPE_IMAGE completed");
                            } catch (Exception e) {
                                failure(e);
                            }
                        }
                    });
            }
        } else {
            // Reported as success so the blocking queue moves on rather than treating the message
            // as an error.
            success("Message ignored because this conversation is not accepted");
        }
    }
}
