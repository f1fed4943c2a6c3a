/*
 * Wraps a Smack Roster so callers use numeric user ids instead of chat JIDs. The constructor
 * registers one RosterListener that forwards each roster event to the given QBRosterListener,
 * turning each JID into its user-id prefix; with a null listener the events are dropped. The
 * lookup, add and remove methods turn an id into the full chat login with getChatLoginFull before
 * calling the roster.
 */
package com.quickblox.module.chat.model;

import com.quickblox.module.chat.utils.QBChatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class QBChatRoster {

    private Roster roster;

    public QBChatRoster(Roster roster, final QBRosterListener qbRosterListener) {
        this.roster = roster;
        this.roster.addRosterListener(new RosterListener() {

            @Override
            public void entriesAdded(Collection<String> users) {
                if (qbRosterListener != null){
                    qbRosterListener.entriesAdded(getUsersId(users));
                }
            }

            @Override
            public void entriesUpdated(Collection<String> users) {
                if (qbRosterListener != null){
                    qbRosterListener.entriesUpdated(getUsersId(users));
                }
            }

            @Override
            public void entriesDeleted(Collection<String> users) {
                if (qbRosterListener != null){
                    qbRosterListener.entriesDeleted(getUsersId(users));
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (qbRosterListener != null){
                    qbRosterListener.presenceChanged(presence);
                }
            }

            // Strips the resource and keeps the text before the first "-", e.g. "12-34@host/res"
            // gives "12"; ids stay strings here.
            private List<String> getUsersId(Collection<String> users){
                List<String> usersId = new ArrayList<String>();
                for (String entry : users){
                    usersId.add(QBChatUtils.parseQBUser(entry));
                }
                return usersId;
            }
        });
    }

    public boolean contains(int userId) {
        return roster.contains(QBChatUtils.getChatLoginFull(userId));
    }

    public void createEntry(int user, String name) throws XMPPException {
        // Passes no groups, so the entry is created outside any roster group.
        roster.createEntry(QBChatUtils.getChatLoginFull(user), name, null);
    }

    public RosterEntry getEntry(int userId) {
        return roster.getEntry(QBChatUtils.getChatLoginFull(userId));
    }

    /**
     * Room entries appear as -1, because getUser maps them that way.
     */
    public List<Integer> getUsersId() {
        List<Integer> usersId = new ArrayList<Integer>();
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            usersId.add(getUser(entry));
        }
        return usersId;
    }

    /**
     * An id not in the roster does nothing; an XMPPException from removal is printed and
     * swallowed, so the caller is not told.
     */
    public void removeUserFromRoster(int userId){
        RosterEntry removeUser = getEntry(userId);
        try {
            if (roster.contains(QBChatUtils.getChatLoginFull(userId))){
                roster.removeEntry(removeUser);
            }
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    public int getUser(RosterEntry rosterEntry) {
        String user = rosterEntry.getUser();
        if (user.contains("@muc")) {
            return -1;
        }
        String str[] = user.split("-");
        return Integer.parseInt(str[0]);
    }

    public interface QBRosterListener{

        public void entriesDeleted(Collection<String> addresses);

        public void entriesAdded(Collection<String> addresses);

        public void entriesUpdated(Collection<String> addresses);

        public void presenceChanged(Presence presence);
    }
}
