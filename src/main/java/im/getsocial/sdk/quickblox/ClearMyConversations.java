/*
 * Blocker task that deletes the Conversation custom objects behind every conversation the
 * QuickBlox singleton currently holds, in one batch request. It reports success or failure to the
 * Blocker only once QuickBlox answers.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.helper.StringifyArrayList;
import com.quickblox.module.custom.QBCustomObjects;

import im.getsocial.sdk.util.Blocker;

import java.util.ArrayList;

public class ClearMyConversations extends Blocker.BlockerRunnable
{
    public void run()
    {
        // Gathers each conversation's custom object id in map order; with no conversations the
        // request is sent with an empty list.
        ArrayList<String> ids = new ArrayList<String>();

        for (Conversation conversation : QuickBlox.getInstance().conversations.values()) {
            ids.add(conversation.getCustomObjectId());
        }

        StringifyArrayList<String> idsList = new StringifyArrayList<String>(ids);

        QBCustomObjects.deleteObjects("Conversation", idsList, new QBCallback()
        {
            @Override
            public void onComplete(Result result, Object context)
            {
                // The variant that takes a context just delegates, so both callback forms report
                // the same way.
                onComplete(result);
            }

            @Override
            public void onComplete(Result result)
            {
                if (result.isSuccess()) {
                    ClearMyConversations.this.success("Cleared conversations");
                }
                else {
                    ClearMyConversations.this.failure("Unable to clear conversations");
                }
            }
        });
    }
}
