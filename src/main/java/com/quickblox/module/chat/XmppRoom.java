/*
 * Tracks multi-user chat rooms for one connection and user, keyed by the room JID that QBChatUtils
 * builds from a display name. createRoom and joinRoom(String, ...) reuse a cached QBChatRoom or
 * build one with QBChatRoom.Builder and cache it, then attach the listener; joinRoom also calls
 * join(). Leaving and destroying drop the room from the cache before calling the server. getRooms
 * asks the server for the rooms hosted on the MUC domain and builds fresh room objects that are
 * not cached.
 */
package com.quickblox.module.chat;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.listeners.RoomListener;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class XmppRoom {

    private XMPPConnection xmppConnection;
    private QBUser qbUser;

    /**
     * Keyed by room JID, so a second createRoom or joinRoom with the same name returns the object
     * built by the first call.
     */
    private Map<String, QBChatRoom> rooms = new HashMap<String, QBChatRoom>();

    public XmppRoom(XMPPConnection mXMPPConnection, QBUser qbUser) {
        this.xmppConnection = mXMPPConnection;
        this.qbUser = qbUser;
    }

    public QBChatRoom createRoom(String pName, boolean pMembersOnly, boolean isPersistent, RoomListener roomReceivingListener) throws XMPPException {
        String jid = QBChatUtils.getRoomJid(pName);
        QBChatRoom chatRoom = rooms.get(jid);
        // On a cache hit, pMembersOnly and isPersistent are ignored and only the listener is
        // replaced.
        if (chatRoom == null) {
            QBChatRoom.Builder builder = new QBChatRoom.Builder(pName, jid, xmppConnection, qbUser);
            builder.setMembersOnly(pMembersOnly);
            builder.setPersistent(isPersistent);
            chatRoom = builder.build();
            rooms.put(chatRoom.getJid(), chatRoom);
        }
        chatRoom.setRoomListener(roomReceivingListener);
        return chatRoom;
    }

    public QBChatRoom joinRoom(String pName, RoomListener pRoomListener) throws XMPPException {
        String jid = QBChatUtils.getRoomJid(pName);
        QBChatRoom chatRoom = rooms.get(jid);
        if (chatRoom == null) {
            QBChatRoom.Builder builder = new QBChatRoom.Builder(pName, jid, xmppConnection, qbUser);
            chatRoom = builder.build();
            rooms.put(chatRoom.getJid(), chatRoom);
        }
        // Delegating sets the listener before join() is called.
        return joinRoom(chatRoom, pRoomListener);
    }

    /**
     * Accepts any QBChatRoom, including ones from getRooms, which were never put in the cache.
     */
    public QBChatRoom joinRoom(QBChatRoom chatRoom, RoomListener pRoomListener) throws XMPPException {
        chatRoom.setRoomListener(pRoomListener);
        chatRoom.join();
        return chatRoom;
    }

    /**
     * Leave a chat room.
     *
     * @throws org.jivesoftware.smack.XMPPException
     *
     */
    public void leaveRoom(QBChatRoom room) throws XMPPException {
        leaveRoomWithDestroy(room, false);
    }

    private void leaveRoomWithDestroy(QBChatRoom room, boolean destroy) throws XMPPException {
        // The entry is removed first, so if leave() or destroy() throws, the room is already gone
        // from the cache and a later joinRoom by name builds a new object.
        rooms.remove(room.getJid());
        if (destroy) {
            room.destroy();
        } else {
            room.leave();
        }
    }

    /**
     * Destroy chat room.
     *
     * @throws org.jivesoftware.smack.XMPPException
     *
     */
    public void destroyRoom(QBChatRoom room) throws XMPPException {
        leaveRoomWithDestroy(room, true);
    }

    /**
     * Get rooms
     *
     * @return List of QBChatRoom
     * @throws XMPPException
     */
    public List<QBChatRoom> getRooms() throws XMPPException {
        List<QBChatRoom> qbChatRooms = new ArrayList<QBChatRoom>();
        Collection<HostedRoom> hostedRooms = MultiUserChat.getHostedRooms(xmppConnection, QBChatUtils.getMucServerDomain());
        for (HostedRoom hostedRoom : hostedRooms) {
            String roomName = QBChatUtils.parseRoomName(hostedRoom.getJid(), QBSettings.getInstance().getApplicationId());
            // Uses the server's display name when it is non-empty, otherwise the name parsed from
            // the JID; with application id "123", the JID "123_chat@host" gives "chat".
            QBChatRoom.Builder builder = new QBChatRoom.Builder(hostedRoom.getName().length()>0? hostedRoom.getName() : roomName, hostedRoom.getJid(), xmppConnection, qbUser);
            QBChatRoom chatRoom = builder.build();
            qbChatRooms.add(chatRoom);
        }
        return qbChatRooms;
    }

    public RoomInfo getRoomInfo(String room) throws XMPPException {
        // The name is normalized the same way as in createRoom, so pass the display name, not a
        // JID.
        String jid = QBChatUtils.getRoomJid(room);
        return MultiUserChat.getRoomInfo(xmppConnection, jid);
    }

}
