package com.norvaro.pica.app.im;

import android.os.RemoteException;

/**
 * One chat: a one-to-one conversation or a group room. Its id is the chat's Imps.Chats row id.
 */
public interface IChatSession {
	long getId() throws RemoteException;

	/** The partner's address, or the room's address for a group. */
	String getName() throws RemoteException;

	boolean isGroupChatSession() throws RemoteException;

	/** Turns a one-to-one chat into a group room with the same partner. */
	void convertToGroupChat() throws RemoteException;

	void inviteContact(String reason, String address) throws RemoteException;

	/** Leaves the chat; 0 on success. */
	int leave() throws RemoteException;

	/** Sends a text message; false when not signed in. */
	boolean sendMessage(String body) throws RemoteException;
}
