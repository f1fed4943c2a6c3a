/*
 * Finds the one-to-one conversation between the first two users of the given list, or starts
 * creating one. Each user's GetSocial GUID is mapped to a QuickBlox ID from the QuickBlox cache.
 * The cached conversations are then scanned for a non-group one whose participants are exactly
 * those two. A found conversation is posted to the listener through the controller, a missing one
 * is handed to CreateConversation with the same listener, and a missing ID gives the listener
 * null.
 */
package im.getsocial.sdk.quickblox;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;

import java.util.ArrayList;

public class GetConversation extends Blocker.BlockerRunnable {

    private QuickBlox quickBlox = QuickBlox.getInstance();
    private ResourceFactory<Entity> getSocialUsers;
    private QuickBlox.OnConversationListener onConversationListener;
    /**
     * Stays null until the scan finds a match, and that is what selects the create branch below.
     */
    private Conversation conversation;

    public GetConversation(final ResourceFactory<Entity> getSocialUsers, final QuickBlox.OnConversationListener onConversationListener) {
        this.getSocialUsers = getSocialUsers;
        this.onConversationListener = onConversationListener;
    }

    @Override
    public void run() {
        // The list must hold at least two users; any users after the second are ignored.
        final String quickBloxId1 = quickBlox.getQuickBloxIdNow(getSocialUsers.get(0).getEntityBasic().getGuid());
        final String quickBloxId2 = quickBlox.getQuickBloxIdNow(getSocialUsers.get(1).getEntityBasic().getGuid());

        if (quickBloxId1 != null && quickBloxId2 != null) {
            for (final Conversation check : quickBlox.conversations.values()) {
                if (check.isGroup()) {
                    continue;
                }

                final ArrayList<String> participants = check.getParticipants();
                // Requiring exactly two participants skips non-group conversations that hold these
                // two users plus others.
                if (participants.size() == 2 &&
                    participants.indexOf(quickBloxId1) != -1 &&
                    participants.indexOf(quickBloxId2) != -1) {

                    conversation = check;
                    break;
                }
            }

            if (conversation == null) {
                Blocker.getMainBlocker().run(new CreateConversation(getSocialUsers,
                    null,
                    null,
                    onConversationListener));
                // On this path this job never calls the listener itself; the listener is passed to
                // CreateConversation, and success is reported as soon as that job is handed to the
                // main blocker.
                success("Conversation created");
            } else {
                GetSocial.getController().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onConversationListener.onConversation(conversation);
                            success("Conversation retrieved");
                        } catch (final Exception e) {
                            failure(e);
                        }
                    }
                });
            }
        } else {
            GetSocial.getController().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Null tells the listener that at least one of the two users has no
                        // QuickBlox ID in the cache.
                        onConversationListener.onConversation(null);
                        success("Other party has not signed up for QuickBlox yet");
                    } catch (final Exception e) {
                        failure(e);
                    }
                }
            });
        }
    }

}
