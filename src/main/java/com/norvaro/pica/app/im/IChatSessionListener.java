package com.norvaro.pica.app.im;

import android.os.RemoteException;

import com.norvaro.pica.app.im.engine.ImErrorInfo;

/**
 * Told when a chat the app asked for has been opened, or could not be.
 */
public interface IChatSessionListener {
	void onChatSessionCreated(IChatSession session) throws RemoteException;

	void onChatSessionCreateError(String name, ImErrorInfo error) throws RemoteException;

	/** The base the screens subclass. */
	abstract class Stub implements IChatSessionListener {
	}
}
