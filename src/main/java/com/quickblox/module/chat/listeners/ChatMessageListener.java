package com.quickblox.module.chat.listeners;

import org.jivesoftware.smack.packet.Message;

/**
 * Send and receive message listener
 */
public interface ChatMessageListener {
    void processMessage(Message message);
    /**
     * Only messages whose type returns true are passed to processMessage.
     */
    boolean accept(Message.Type type);
}
