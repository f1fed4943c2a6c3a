/*
 * Starts QuickBlox chat presence and creates a private chat with the shared ChatMessageListener
 * attached. The chat is stored on the QuickBlox singleton so TearDown can later detach the
 * listener.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.xmpp.QBPrivateChat;

import im.getsocial.sdk.util.Blocker;

public class StartQuickBloxChatService extends Blocker.BlockerRunnable {

    @Override
    public void run() {
        QBChatService qbChatService = QBChatService.getInstance();
        qbChatService.startAutoSendPresence(50);
        QBPrivateChat quickBloxPrivateChat = qbChatService.createChat();
        quickBloxPrivateChat.addChatMessageListener(ChatMessageListener.getInstance());
        QuickBlox.getInstance().quickBloxPrivateChat = quickBloxPrivateChat;
        success("QuickBlox chat service started");
    }
}
