package com.norvaro.pica.app.im;

import android.os.RemoteException;

/**
 * The server's own queries: key/value arrays (GlobalFunc.mapToStringArray) out and back.
 */
public interface IFindFriendManager {
	/** A "set" query; the answer array, or null on failure. */
	String[] setQueryForResult(String[] query) throws RemoteException;

	/** A "get" query; the answer array, or null on failure. */
	String[] getQueryResult(String[] query) throws RemoteException;
}
