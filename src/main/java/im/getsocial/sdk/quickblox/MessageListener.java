/*
 * Passes incoming chat-type XMPP messages from the QuickBlox chat service to the QuickBlox
 * singleton, and logs each message type offered and each message handled.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.module.chat.listeners.ChatMessageListener;

import im.getsocial.sdk.util.Log;

import org.jivesoftware.smack.packet.Message;

public class MessageListener implements ChatMessageListener {

	private static final String LOG_TAG = "QuickBlox ChatMessageListener";
	private QuickBlox quickBlox = QuickBlox.getInstance();

	@Override
	public boolean accept(final Message.Type type) {
		Log.i(LOG_TAG, "accept, " + type.toString());

		// Only the chat type is accepted; the Smack types groupchat, normal, headline and error
		// are refused.
		switch (type) {
			case chat: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	public void processMessage(final Message message) {
		Log.i(LOG_TAG, "processMessage, " + message.getFrom() + ", " + message.getBody());
		quickBlox.processMessage(message);
	}

}
