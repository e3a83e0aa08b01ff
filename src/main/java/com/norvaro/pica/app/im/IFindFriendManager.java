package com.norvaro.pica.app.im;

import android.os.RemoteException;

import com.norvaro.pica.app.im.engine.Contact;

import java.util.List;

/**
 * The server's own queries: key/value arrays (GlobalFunc.mapToStringArray) out and back, and
 * the people searches.
 */
public interface IFindFriendManager {
	/** A "set" query; the answer array, or null on failure. */
	String[] setQueryForResult(String[] query) throws RemoteException;

	/** A "get" query; the answer array, or null on failure. */
	String[] getQueryResult(String[] query) throws RemoteException;

	/** Search, SearchByPhone, Nearby or Shake; an empty list when nobody is found or on failure. */
	List<Contact> getFindedFriends(String type, String param, String latitude, String longitude) throws RemoteException;

	/** Tells the contacts about a new photo hash (key "hash"); false when not signed in. */
	boolean sendVCardUpdatePresence(String[] keyValues) throws RemoteException;
}
