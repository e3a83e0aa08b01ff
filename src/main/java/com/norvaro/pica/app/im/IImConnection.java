package com.norvaro.pica.app.im;

import android.os.RemoteException;

/**
 * One signed-in connection to the chat server, as the screens see it.
 */
public interface IImConnection {
	/** 0 disconnected, 1 logging in, 2 logged in. */
	int getState() throws RemoteException;

	IFindFriendManager getFindFriendManager() throws RemoteException;
}
