/*
 * Builds and parses chat identifiers: user logins of the form "<userId>-<appId>" plus a JID
 * postfix, room JIDs of the form "<appId>_<normalizedName>" plus a MUC postfix, and connection
 * configurations from the configured host, port and domain. The parse methods reverse these
 * formats by splitting on "/", "-", "@" and "_".
 */
package com.quickblox.module.chat.utils;

import com.quickblox.core.QBSettings;
import com.quickblox.module.chat.Consts;
import com.quickblox.module.users.model.QBUser;

import java.text.Normalizer;
import java.util.Date;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

public class QBChatUtils {
    public static String getChatServerDomain() {
        return Consts.QB_CHAT_SERVER_DOMAIN;
    }

    public static String getMucServerDomain() {
        return Consts.QB_MUC_SERVER_DOMAIN;
    }

    public static ConnectionConfiguration getMucServerConfiguration(){
        return new ConnectionConfiguration(getMucServerDomain());
    }

    public static ConnectionConfiguration getChatServerConfiguration(){
        return new ConnectionConfiguration(QBSettings.getInstance().getChatHost(), QBSettings.getInstance().getChatPort(), getChatServerDomain());
    }

    /**
     * Gives the delay stamp of a message delivered late, or null when the packet has no delay
     * extension.
     */
    public static Date parseTime(Packet packet) {
        DelayInformation delayInformation = (DelayInformation) packet.getExtension("jabber:x:delay");
        if (delayInformation != null) {
            return delayInformation.getStamp();
        }
        return null;
    }

    public static String parseJid(String participant){
        return participant.split("/")[0];
    }

    public static String parseQBUser(String jid){
        return parseJid(jid).split("-")[0];
    }

    /**
     * A null user gives null, and the full variant then yields the text "null" followed by the
     * postfix.
     */
    public static String getChatLoginShort(QBUser user) {
        String chatLogin = null;
        if (user != null) {
            String app_id = QBSettings.getInstance().getApplicationId();
            chatLogin = String.format("%s-%s", user.getId(), app_id);
        }
        return chatLogin;
    }

    public static String getChatLoginShort(int userId) {
        return getChatLoginShort(new QBUser(userId));
    }

    public static String getChatLoginFull(QBUser user) {
        return getChatLoginShort(user) + Consts.QB_CHAT_JID_POSTFIX;
    }

    public static String getChatLoginFull(int userId) {
        return getChatLoginFull(new QBUser(userId));
    }

    /**
     * Returns the text after the first "/", the occupant's nickname in a room JID, or null when
     * there is no resource part.
     */
    public static String parseRoomOccupant(String participant){
        if (participant.contains("/")){
            return participant.split("/")[1];
        } else {
            return null;
        }
    }

    /**
     * Three cases for application id "123": absent, "chat@h" gives "chat"; at the start,
     * "123_chat@h" gives "chat"; later, "chat_123@h" gives "chat" by cutting one character before
     * the id.
     */
    public static String parseRoomName(String jid, String applicationId){
        int position = jid.indexOf(applicationId);
        if (position == -1){
            return jid.split("@")[0];
        } else if (position == 0){
            return jid.split("@")[0].split("_", 2)[1];
        } else {
            return jid.substring(0, position - 1);
        }
    }

    /**
     * Spaces become "_" and other non-word characters are dropped, e.g. "My Room!" becomes
     * "123_My_Room" for application id "123".
     */
    public static String getNormalizedRoomName(String name){
        String normalizedName = name.replaceAll(" ", "_").replaceAll("[\\W]|\ufffd", "");
        normalizedName = Normalizer.normalize(normalizedName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        String applicationId = QBSettings.getInstance().getApplicationId();
        return String.format("%s_%s", applicationId, normalizedName);
    }

    public static String getRoomJid(String name) {
        String normalizedName = getNormalizedRoomName(name);
        return normalizedName + Consts.QB_MUC_JID_POSTFIX;
    }

}
