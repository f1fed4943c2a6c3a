/*
 * A single shared QuickBlox chat listener that logs each call, passes only chat-type messages, and
 * hands each processed message to the QuickBlox singleton.
 */
package im.getsocial.sdk.quickblox;

import im.getsocial.sdk.util.Log;

import org.jivesoftware.smack.packet.Message;

public class ChatMessageListener implements com.quickblox.module.chat.listeners.ChatMessageListener
{
    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same listener.
     */
    private static ChatMessageListener singleton = new ChatMessageListener();

    public static ChatMessageListener getInstance()
    {
        return singleton;
    }

    private ChatMessageListener()
    {
        // private constructor, as singleton
    }

    @Override
    public boolean accept(Message.Type type)
    {
        Log.v("QuickBlox", "ChatMessageListener accept, " + type.toString());

        // Only the chat type is accepted; groupchat, normal, headline and error messages get
        // false.
        switch (type) {
            case chat:
                return true;

            default:
                return false;
        }
    }

    @Override
    public void processMessage(Message message)
    {
        Log.v("QuickBlox", "ChatMessageListener processMessage, " + message.getFrom() + ", " + message.getBody());

        QuickBlox.getInstance().processMessage(message);
    }
}
