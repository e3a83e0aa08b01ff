package com.norvaro.pica.app.im.app.adapter;

import android.os.Handler;

import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.ImErrorInfo;

/**
 * Connection events, delivered on the handler's thread; subclasses override what they need.
 */
public class ConnectionListenerAdapter {
	private final Handler mHandler;

	public ConnectionListenerAdapter(Handler handler) {
		mHandler = handler;
	}

	public void onConnectionStateChange(IImConnection connection, int state, ImErrorInfo error) {
	}

	public void onUpdateSelfPresenceError(IImConnection connection, ImErrorInfo error) {
	}

	public void onSelfPresenceUpdated(IImConnection connection) {
	}

	/** Posts a state change to the handler's thread. */
	public void post(final IImConnection connection, final int state, final ImErrorInfo error) {
		mHandler.post(new Runnable() {
			public void run() {
				onConnectionStateChange(connection, state, error);
			}
		});
	}
}
