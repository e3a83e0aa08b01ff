/*
 * Declares the roster operations that screens call on a signed-in connection. The int methods
 * return a status code, while getContact and clearHistoryMessages return none.
 */
package com.norvaro.pica.app.im;

import android.os.RemoteException;

import com.norvaro.pica.app.im.engine.Contact;

/**
 * The roster: friend requests, block and hide. Calls answer 0 on success and -202 when the server
 * can't be reached.
 */
public interface IContactListManager {
	/**
	 * The Contact it returns is the argument type that the four subscription methods below take.
	 */
	Contact getContact(String address) throws RemoteException;

	int approveSubscription(Contact contact) throws RemoteException;

	int declineSubscription(Contact contact) throws RemoteException;

	int cancelRequest(Contact contact) throws RemoteException;

	int requestSubscription(Contact contact, String greeting) throws RemoteException;

	int blockContact(String address) throws RemoteException;

	int unBlockContact(String address) throws RemoteException;

	int hideContact(String address) throws RemoteException;

	int unHideContact(String address) throws RemoteException;

	void clearHistoryMessages(String address) throws RemoteException;

	int setContactName(String address, String nickname) throws RemoteException;
}
