/*
 * Blocker task that stores a new accepted flag on one conversation, sends only the acceptedValues
 * field to QuickBlox, then refreshes QuickBlox data.
 */
package im.getsocial.sdk.quickblox;

import im.getsocial.sdk.util.Blocker;

public class ChangeAcceptedValue extends Blocker.BlockerRunnable
{

    private Conversation conversation;
    private boolean accepted;

    public ChangeAcceptedValue(Conversation conversation, boolean accepted)
    {
        this.conversation = conversation;
        this.accepted = accepted;
    }

    public void run()
    {
        conversation.setAccepted(accepted);

        conversation.sendFieldsToQuickBlox(new String[]  { "acceptedValues" }, null);
        // Listeners are refreshed only after the local update and the send call have both run.
        QuickBlox.getInstance().notifyDataSetChanged();

        success("Accepted value for conversation changed to " + accepted);
    }
}
