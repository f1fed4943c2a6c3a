package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.xmpp.QBPrivateChat;
import com.quickblox.module.chat.xmpp.XMPPWrapper;
import com.quickblox.module.users.model.QBUser;

/**
 * The one chat connection of the application.
 */
public class QBChatService {

    private static final QBChatService instance = new QBChatService();

    private final XMPPWrapper xmppWrapper = new XMPPWrapper();

    public static QBChatService getInstance() {
        return instance;
    }

    /**
     * Connects and logs in as "<user id>-<application id>" with the user's password, in the
     * background; the callback hears the outcome.
     */
    public void loginWithUser(QBUser user, SessionCallback callback) {
        xmppWrapper.connect(QBChatUtils.getChatLoginShort(user), user.getPassword(), callback);
    }

    /**
     * Sends an available presence every given number of seconds.
     */
    public void startAutoSendPresence(int seconds) {
        xmppWrapper.allowAutoSendPresence(seconds);
    }

    public void stopAutoSendPresence() {
        xmppWrapper.stopAutoSendPresence();
    }

    /**
     * A new one-to-one chat on the connection; null when not logged in.
     */
    public QBPrivateChat createChat() {
        return xmppWrapper.registerChat();
    }

    public void logout() {
        xmppWrapper.disconnect();
    }
}
