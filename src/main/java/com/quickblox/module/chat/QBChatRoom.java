/*
 * Wraps a Smack MultiUserChat for one room jid on an XMPP connection, and joins it under the
 * user's numeric id as nickname. The Builder collects the members-only and persistent flags, and
 * build copies them into the room. join() lists the rooms hosted on the MUC domain before joining
 * to decide whether the room is new. It sends a configuration form only for a new room with at
 * least one flag set, and then reports to the optional RoomListener. leave and destroy pass
 * straight to Smack.
 */
package com.quickblox.module.chat;

import com.quickblox.module.chat.listeners.RoomListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A multi-user chat room; the user's id is its nickname there. Joining a room that does not exist
 * yet creates it with the builder's settings.
 */
public class QBChatRoom {

    private final String jid;
    private final XMPPConnection connection;
    private final MultiUserChat multiUserChat;
    private final String nickname;
    private boolean membersOnly;
    private boolean persistent;
    private RoomListener roomListener;

    private QBChatRoom(String jid, XMPPConnection connection, QBUser user) {
        this.jid = jid;
        this.connection = connection;
        multiUserChat = new MultiUserChat(connection, jid);
        // The id becomes text, e.g. id 42 gives "42". A QBUser whose id was never set gives "0".
        nickname = String.valueOf(user.getId());
    }

    public String getJid() {
        return jid;
    }

    public void setRoomListener(RoomListener roomListener) {
        this.roomListener = roomListener;
    }

    /**
     * Joins, telling the listener onCreatedRoom for a room that was not listed on the MUC service
     * (configured when members-only or persistent was asked) or onJoinedRoom; a failure goes to
     * onError and is thrown.
     */
    public void join() throws XMPPException {
        boolean created = true;
        try {
            // The room counts as created only when no hosted jid matches it, ignoring case. Once
            // any room matches, &= keeps the flag false: with hosted rooms a and b and jid B, the
            // flag goes true, then false.
            for (HostedRoom room : MultiUserChat.getHostedRooms(connection, QBChatUtils.getMucServerDomain())) {
                created &= !room.getJid().equalsIgnoreCase(jid);
            }
            multiUserChat.join(nickname);
            // A new room with both flags false keeps the service's default configuration, so no
            // form is fetched.
            if (created && (membersOnly || persistent)) {
                Form form = multiUserChat.getConfigurationForm().createAnswerForm();
                setAnswer(form, "muc#roomconfig_membersonly", membersOnly);
                setAnswer(form, "muc#roomconfig_persistentroom", persistent);
                multiUserChat.sendConfigurationForm(form);
            }
        } catch (XMPPException e) {
            if (roomListener != null) {
                roomListener.onError(e.getMessage());
            }
            throw e;
        }
        if (roomListener != null) {
            if (created) {
                roomListener.onCreatedRoom(this);
            } else {
                roomListener.onJoinedRoom(this);
            }
        }
    }

    private static void setAnswer(Form form, String variable, boolean value) {
        // Fields missing from the service's form are skipped rather than answered.
        if (form.getField(variable) != null) {
            form.setAnswer(variable, value);
        }
    }

    public void leave() {
        multiUserChat.leave();
    }

    public void destroy() throws XMPPException {
        // Passing null for both the reason and the alternate room destroys the room without
        // pointing its occupants elsewhere.
        multiUserChat.destroy(null, null);
    }

    public static class Builder {

        private final String jid;
        private final XMPPConnection connection;
        private final QBUser user;
        private boolean membersOnly;
        private boolean persistent;

        public Builder(String name, String jid, XMPPConnection connection, QBUser user) {
            this.jid = jid;
            this.connection = connection;
            this.user = user;
        }

        public void setMembersOnly(boolean membersOnly) {
            this.membersOnly = membersOnly;
        }

        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        /**
         * The flags are copied into the room, so changing the builder afterwards does not affect a
         * room already built.
         */
        public QBChatRoom build() {
            QBChatRoom room = new QBChatRoom(jid, connection, user);
            room.membersOnly = membersOnly;
            room.persistent = persistent;
            return room;
        }
    }
}
