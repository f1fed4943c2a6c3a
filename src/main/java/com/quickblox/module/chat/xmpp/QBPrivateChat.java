/*
 * Delivers one-to-one chat messages to registered listeners and sends messages over an XMPP
 * connection. The constructor subscribes to every Message packet on the connection. Each incoming
 * message goes to each registered ChatMessageListener whose accept returns true for the message
 * type, and that listener's processMessage is posted to the Android main thread. Sending addresses
 * a Message to a user's full chat login and throws unless the connection is authenticated.
 */
package com.quickblox.module.chat.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quickblox.module.chat.listeners.ChatMessageListener;
import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * PrivateChat
 */
public class QBPrivateChat {

    private XMPPConnection xmppConnection;
    /**
     * Holds at most 15 listeners; its iterator does not throw when other threads add or remove
     * listeners during notification.
     */
    private BlockingQueue<ChatMessageListener> chatMessageListeners= new ArrayBlockingQueue<ChatMessageListener>(15); // Thread safe bounded queue
    private Handler handler;


    protected QBPrivateChat(XMPPConnection connection) {
        // Bound to the main looper, so processMessage runs on the UI thread whichever thread Smack
        // delivers packets on.
        handler = new Handler(Looper.getMainLooper());
        this.xmppConnection = connection;
        // The filter passes every Message type, groupchat included; each listener's accept does
        // the selecting.
        xmppConnection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class)); // private message listener
    }

    /**
     * Chat Listener
     */
    public synchronized void addChatMessageListener(final ChatMessageListener chatMessageListener) {

        try {
            // Duplicates are skipped; with 15 listeners already held, add throws
            // IllegalStateException, which is swallowed, so the extra listener is silently not
            // registered.
            if (!chatMessageListeners.contains(chatMessageListener)) {
                chatMessageListeners.add(chatMessageListener);
            }
        } catch (IllegalStateException ignore) {

        }
        Log.d("VideoChat", "messageListenerCount: " + chatMessageListeners.size());
    }


    public synchronized void removeChatMessageListener(final ChatMessageListener chatMessageListener) {
        chatMessageListeners.remove(chatMessageListener);
    }



    private PacketListener mMessageListener = new PacketListener() {
        @Override
        public void processPacket(final Packet packet) {
            Log.v("QBPrivateChat",""+  mMessageListener.hashCode());
            Message message = (Message) packet;
            notifyListeners(message);
        }
    };

    private void notifyListeners(final Message message) {
        Log.d("QBChatService", "notifyListeners messageListenersCount=" + chatMessageListeners.size());
        for (ChatMessageListener chatMessageListener : chatMessageListeners) {
            if ( chatMessageListener.accept(message.getType())) {
                Log.d("VideoChat", "notifyListeners == true" );
                notifyListenerInUIThread(message, chatMessageListener);
            }
        }
    }

    private void notifyListenerInUIThread(final Message message, final ChatMessageListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, so a listener removed after the post still
                // receives this message.
                listener.processMessage(message);
            }
        });
    }

    /**
     * Sends message
     * XMPPException
     */

    public void sendMessage(int userId, String message) throws XMPPException {
        String toJid = QBChatUtils.getChatLoginFull(userId);
        Message m = new Message(toJid, Message.Type.chat);
        m.setBody(message);
        sendMessage(m);
    }

    public void sendMessage(int userId, Message message) throws XMPPException {
        String toJid = QBChatUtils.getChatLoginFull(userId);
        Log.d("MESSAGE_", "sendXMPPMsg2");
        // Overwrites the recipient of the caller's Message object.
        message.setTo(toJid);
        sendMessage(message);
    }

    public void sendMessage(Message message) throws XMPPException {
        // Checked at send time; when offline this throws instead of queuing the message.
        if (isAuthenticated()) {
            Log.d("MESSAGE_", "sendXMPPMsg3");
            xmppConnection.sendPacket(message);
        } else {
            throw new XMPPException("You need to be online to send messages.");
        }
    }


    public boolean isAuthenticated() {
        return isConnected() && xmppConnection.isAuthenticated();
    }

    public boolean isConnected() {
        return xmppConnection != null && xmppConnection.isConnected();
    }
}
