package com.norvaro.pica.global;

import android.content.Context;

import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IImConnection;

/**
 * The server's own queries over a connection: key/value arrays out (GlobalFunc.mapToStringArray)
 * and back; null answers on failure.
 */
public class DownloadData {
	private final IImConnection mConn;

	private DownloadData(IImConnection conn) {
		mConn = conn;
	}

	public static DownloadData getInstance(IImConnection conn, Context context) {
		return new DownloadData(conn);
	}

	/** Sends a query without waiting for its answer. */
	public void setQuery(final String[] query) {
		new Thread() {
			public void run() {
				setQueryForResult(query);
			}
		}.start();
	}

	public String[] setQueryForResult(String[] query) {
		try {
			return mConn.getFindFriendManager().setQueryForResult(query);
		} catch (Exception e) {
			DebugConfig.error("DownloadData", "setQueryForResult", e);
			return null;
		}
	}

	public String[] getQueryResult(String[] query) {
		try {
			return mConn.getFindFriendManager().getQueryResult(query);
		} catch (Exception e) {
			DebugConfig.error("DownloadData", "getQueryResult", e);
			return null;
		}
	}
}
