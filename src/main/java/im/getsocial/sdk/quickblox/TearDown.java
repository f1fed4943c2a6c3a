/*
 * Disconnects from QuickBlox in stages: it detaches the listener from the stored private chat,
 * stops presence, logs out of chat, signs out the user and deletes the auth session. Each stage
 * has its own try/catch that only logs, so a failure in one stage does not skip the later ones.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.module.auth.QBAuth;
import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.users.QBUsers;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

public class TearDown extends Blocker.BlockerRunnable {
    @Override
    public void run() {
        try {
            // The check skips the detach step when no private chat was ever stored, for example
            // when the chat service never started.
            if (QuickBlox.getInstance().quickBloxPrivateChat != null) {
                QuickBlox.getInstance().quickBloxPrivateChat.removeChatMessageListener(ChatMessageListener.getInstance());
                QuickBlox.getInstance().quickBloxPrivateChat = null;
            }
        } catch (Exception e) {
            Log.i(logTag, e, e.getMessage());
        }
        try {
            QBChatService qbChatService = QBChatService.getInstance();
            qbChatService.stopAutoSendPresence();
            qbChatService.logout();
        } catch (Exception e) {
            Log.i(logTag, e, e.getMessage());
        }
        try {
            QBUsers.signOut(null);
        } catch (Exception e) {
            Log.i(logTag, e, e.getMessage());
        }
        try {
            QBAuth.deleteSession(null);
        } catch (Exception e) {
            Log.i(logTag, e, e.getMessage());
        }
        // Clearing the up flag, notifying and reporting success all happen in the runnable posted
        // to the controller, not in run() itself.
        GetSocial.getController().post(new Runnable() {
            @Override
            public void run() {
                QuickBlox.getInstance().up = false;
                QuickBlox.getInstance().notifyDataSetChanged();
                success("QuickBlox connection torn down");
            }
        });
    }
}
