/*
 * Owns the XMPP connection for the chat session and hands out helpers bound to it. connect(login,
 * password, callback) runs the blocking connect(login, password) inside a Task: that opens the
 * connection, creating it on first use, logs in, then puts the roster in manual subscription mode.
 * Afterwards registerChat, registerRoom and registerRoster return helpers sharing that connection,
 * or null when not authenticated or there is no roster. disconnect tears down inside a Task and
 * clears the connection and roster, so the next connect builds a fresh connection. Periodic
 * presence is scheduled on the same single-thread scheduler that every Task receives.
 */
package com.quickblox.module.chat.xmpp;

import android.os.Bundle;

import com.quickblox.module.chat.XmppRoom;
import com.quickblox.module.chat.listeners.SessionCallback;
import com.quickblox.module.chat.model.PresenceExtension;
import com.quickblox.module.chat.model.QBChatRoster;
import com.quickblox.module.chat.utils.QBChatUtils;
import com.quickblox.module.chat.utils.ThreadTask;
import com.quickblox.module.users.model.QBUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.MessageEventManager;
import org.jivesoftware.smackx.MessageEventNotificationListener;

public class XMPPWrapper {
	private static final String LOG_TAG = XMPPWrapper.class.getSimpleName();
	private static final String TAG = XMPPWrapper.class.getSimpleName();

	private XMPPConnection mXMPPConnection; // Parent Connection
	private Roster mRoster;

	private MessageEventManager mMessageEventManager;

	/**
	 * One thread, passed to every Task and used for the presence schedule.
	 */
	private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture mSenderHandle;

	public static boolean isLoginOperationRunning = false;


	/**
	 * Matches every packet that is not a Message, so listeners added here see presence and IQ
	 * packets; messages go to QBPrivateChat instead.
	 */
	public PacketFilter notMsgFilter = new NotFilter(new PacketTypeFilter(Message.class));
	public void addNotMessageListener(PacketListener packetListener){
		// When not authenticated nothing is registered and the caller is not told.
		if (isAuthenticated()){
			mXMPPConnection.addPacketListener(packetListener, notMsgFilter);
		}
	}



    /**
     *  Message event and connection listeners
     */
	public void addMessageEventsListener(MessageEventNotificationListener pMessageEventNotificationListener){
		// mMessageEventManager is created only in connect(), so this throws NullPointerException
		// before the first successful connect.
		mMessageEventManager.addMessageEventNotificationListener(pMessageEventNotificationListener);
	}

	public void removeMessageEventsListener(MessageEventNotificationListener pMessageEventNotificationListener){
		mMessageEventManager.removeMessageEventNotificationListener(pMessageEventNotificationListener);
	}

	public void addConnectionListener(ConnectionListener connectionListener) {
		// Needs an existing connection; mXMPPConnection is null before the first connect and after
		// disconnect.
		mXMPPConnection.addConnectionListener(connectionListener);
	}

	public void removeConnectionListener(ConnectionListener connectionListener) {
		mXMPPConnection.removeConnectionListener(connectionListener);
	}

    public QBPrivateChat registerChat(){
        if (isAuthenticated()){
            // Each call builds a new QBPrivateChat that adds its own packet listener, so two calls
            // deliver each message through both instances.
            return new QBPrivateChat(mXMPPConnection);
        }
        return null;
    }

    public boolean isAuthenticated() {
        return isConnected() && mXMPPConnection.isAuthenticated();
    }

    public boolean isConnected() {
        return mXMPPConnection != null && mXMPPConnection.isConnected();
    }

	// ================= Connection =================================================
	//
    /**
     * Checks if we can login on chat
     *
     * @param chatLogin - login
     * @return - true or false
     */
    private boolean canStartLogin(String chatLogin) {
        // A null login or the exact login compared here is refused, as is a connection that is
        // already authenticated.
        if ((chatLogin != null) && (!chatLogin.equalsIgnoreCase("-1-1161"))) {
           if (mXMPPConnection.isAuthenticated()){
               return false;
           }
           return true;
        }
        return false;
    }

    private void login(final String username,final String password) throws XMPPException {
            // connect() throws when already connected, so a second login fails here before
            // canStartLogin is reached.
            final boolean connected = connect();

            // If either check fails, no login is sent and the attempt fails.
            if (connected && canStartLogin(username)) {

                mXMPPConnection.login(username, password);

            } else {
                throw new XMPPException("Could not log in to Chat as " + username);
            }
    }

	public synchronized void connect(final String shortChatLogin, final String password)
			throws XMPPException {

        this.login(shortChatLogin, password);

		mRoster = mXMPPConnection.getRoster();
		if (mRoster != null) {
			// In manual mode incoming subscription requests are neither accepted nor rejected
			// automatically; they arrive as presence packets for the app to answer.
			mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
		}
	}


	private boolean connect() throws XMPPException {
		if (isConnected()) {
			throw new XMPPException("You have already logged in Chat!");
		}

		if (mXMPPConnection == null) {
			// Created only when null; disconnect nulls it, so a reconnect builds a new connection
			// from the current host and port settings.
			mXMPPConnection = new XMPPConnection(QBChatUtils.getChatServerConfiguration());
		}


		mXMPPConnection.connect();
		// Returning false makes login throw "Could not log in".
		if (!mXMPPConnection.isConnected()) {
			return false;
		}
        // Rebuilt on each connect so events come from the current connection; listeners added to
        // an earlier manager are not carried over.
        mMessageEventManager = new MessageEventManager(mXMPPConnection);


        return true;
	}



	public void connect(final String shortChatLogin, final String password, SessionCallback pLoginListener) {
		// Only this call's callback hears the outcome of this attempt.
		final List<SessionCallback> sessionCallbacks = new ArrayList<SessionCallback>();
		if (pLoginListener != null && !sessionCallbacks.contains(pLoginListener)){
            sessionCallbacks.add(pLoginListener);
		}

		// Callbacks are invoked from inside performInAsync, on whichever thread runs it, not
		// posted to the main thread.
		new Task(null) {
            @Override
            public void performInAsync() {
                try {

                    // Synchronized on this wrapper, the same lock the disconnect teardown and
                    // presence sends take.
                    connect(shortChatLogin, password);

                    for(SessionCallback loginListener : sessionCallbacks){
                        loginListener.onLoginSuccess();
                    }


                } catch (XMPPException e) {
                    // Only XMPPException is caught here, so only it reaches onLoginError.
                    e.printStackTrace();
                    for(SessionCallback loginListener : sessionCallbacks){
                        loginListener.onLoginError(e.getLocalizedMessage());
                    }
                }
            }
        };
	}

	public void disconnect() {
		// Checked on the caller's thread; the teardown itself happens later inside the Task under
		// the lock.
		if (isConnected()) {
			 new Task(null) {
                @Override
                public void performInAsync() {
                    synchronized (XMPPWrapper.this) {
                        mXMPPConnection.disconnect();
                        // Nulling forces the next connect() to build a new connection;
                        // mMessageEventManager is kept until then.
                        mXMPPConnection = null;
                        mRoster = null;
                    }
                }
            };
		}
	}

    public QBChatRoster registerRoster(QBChatRoster.QBRosterListener rosterListener) {
        // mRoster is set only after a successful login and cleared by disconnect, so this is null
        // before connecting and after disconnecting.
        if (mRoster != null){
            return new QBChatRoster(mRoster, rosterListener);
        }
        return null;
    }


	// ======================= Abstract task ===========================================================

	abstract class Task extends ThreadTask {

		public Task(Bundle params) {
			// Hands the shared single-thread scheduler to ThreadTask.
			super(params, mScheduler);
		}
	}

    // ======================= Send presence ===========================================================

	public void allowAutoSendPresence(int pSeconds) {
		Runnable sender = new Runnable() {
			@Override
			public void run() {
				sendPresence();
			}
		};
		// The first send comes after pSeconds, then one every pSeconds, e.g. 30 gives sends at 30
		// s, 60 s and 90 s. A value of zero or less throws IllegalArgumentException. Calling this
		// again stops the earlier schedule first.
		stopAutoSendPresence();
		mSenderHandle = mScheduler.scheduleAtFixedRate(sender, pSeconds, pSeconds, TimeUnit.SECONDS);
	}

	public void stopAutoSendPresence() {
		if (mSenderHandle != null && !mSenderHandle.isCancelled()) {
			// Passing true interrupts a presence send already in progress.
			mSenderHandle.cancel(true);
		}
	}

	public void sendPresence() {
		sendPresence(null);
	}

	public synchronized void sendPresenceToRoom(Presence.Type type, String room_name, String userId, Map<String, String> extendedParameters){
		if (isAuthenticated()){
			Presence presence = new Presence(type);

			// For "My Room" and userId "7" this is "<appId>_My_Room" plus the MUC postfix plus
			// "/7".
			presence.setTo(QBChatUtils.getRoomJid(room_name) + "/" + userId);

            PresenceExtension presenceExtension = new PresenceExtension("x", "http://chat.quickblox.com/presence_extension");
			// extendedParameters must not be null; each entry becomes a value in one "x"
			// extension.
			for(String key: extendedParameters.keySet())
            {
                presenceExtension.setValue(key, extendedParameters.get(key));
            }
			presence.addExtension(presenceExtension);
			mXMPPConnection.sendPacket(presence);

		}
	}

	public synchronized void sendPresenceToUser(Presence presence, int userId) {
		if (!isAuthenticated()) {
			return;
		}
		
		// Overwrites the recipient of the caller's Presence.
		presence.setTo(QBChatUtils.getChatLoginFull(userId));
		mXMPPConnection.sendPacket(presence);
	}

	public synchronized void sendCustomPresence(Presence presence) {
		if (!isAuthenticated()) {
			return;
		}

        // Sent exactly as given; without a recipient the server broadcasts it to the user's
        // subscribers.
        mXMPPConnection.sendPacket(presence);
	}

	public synchronized void sendPresence(String st) {
		if (!isAuthenticated()) {
			return;
		}

		// Has no recipient, so the server broadcasts it; the status text is optional.
		Presence presence = new Presence(Presence.Type.available);
		if (st != null) {
			presence.setStatus(st);
		}
		mXMPPConnection.sendPacket(presence);
	}

	public XmppRoom registerRoom(QBUser qbUser) {
        if (isAuthenticated()){
            // Each call returns a new XmppRoom with its own empty room cache.
            return new XmppRoom(mXMPPConnection, qbUser);
        }
        return null;
    }


}
