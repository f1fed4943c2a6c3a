/*
 * Callbacks for room creation, room joining, and errors given as text.
 */
package com.quickblox.module.chat.listeners;

import com.quickblox.module.chat.QBChatRoom;

public interface RoomListener {

    void onCreatedRoom(QBChatRoom createdRoom);

    void onJoinedRoom(QBChatRoom joinedRoom);

    void onError(String error);

}
