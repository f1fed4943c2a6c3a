/*
 * Pairs a Smack message with an integer type and a millisecond timestamp. The message is fixed at
 * construction, while the type and date can be changed later.
 */
package im.getsocial.sdk.quickblox;

import org.jivesoftware.smack.packet.Message;

public class MessageWithDate {

    private int type;
    private Message message;
    private long date;

    public MessageWithDate(final int type, final Message message) {
        this.type = type;
        this.message = message;
        // The date starts as the construction time in epoch milliseconds until setDate replaces
        // it.
        date = System.currentTimeMillis();
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public Message getMessage() {
        return this.message;
    }

    public void setDate(final long date) {
        this.date = date;
    }

    public long getDate() {
        return this.date;
    }

}
