package com.norvaro.pica.app.im;

import android.os.RemoteException;

/**
 * Opens and finds chats.
 */
public interface IChatSessionManager {
	IChatSession createChatSession(String address) throws RemoteException;

	/** Creates (and joins) the group room roomAddress, named roomName. */
	IChatSession createMultiUserChatSession(String roomName, String roomAddress) throws RemoteException;

	IChatSession joinMultiUserChatSession(String roomName, String roomAddress) throws RemoteException;

	/** The open chat with that address, or null. */
	IChatSession getChatSession(String address) throws RemoteException;

	/** Updates the unread-chat badge. */
	void showNotifyCount() throws RemoteException;
}
