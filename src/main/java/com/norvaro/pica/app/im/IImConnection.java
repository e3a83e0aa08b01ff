package com.norvaro.pica.app.im;

import android.os.RemoteException;

import com.norvaro.pica.app.im.app.adapter.ConnectionListenerAdapter;

/**
 * One signed-in connection to the chat server, as the screens see it.
 */
public interface IImConnection {
	/** 0 disconnected, 1 logging in, 2 logged in. */
	int getState() throws RemoteException;

	IChatSessionManager getChatSessionManager() throws RemoteException;

	IContactListManager getContactListManager() throws RemoteException;

	IFindFriendManager getFindFriendManager() throws RemoteException;

	void registerConnectionListener(ConnectionListenerAdapter listener) throws RemoteException;

	void unregisterConnectionListener(ConnectionListenerAdapter listener) throws RemoteException;

	/** Joins the group room of a stored invitation (an Imps.Invitation row id). */
	void acceptInvitation(long invitationId) throws RemoteException;

	/** Declines a stored invitation. */
	void rejectInvitation(long invitationId) throws RemoteException;
}
