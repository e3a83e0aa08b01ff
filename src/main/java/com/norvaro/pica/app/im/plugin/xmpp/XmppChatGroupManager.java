package com.norvaro.pica.app.im.plugin.xmpp;

import com.norvaro.pica.app.im.engine.Address;

/**
 * Brings members into a group room: the signed-in connection joins the room and invites them.
 */
public class XmppChatGroupManager {
	private final XmppConnection mConn;

	XmppChatGroupManager(XmppConnection conn) {
		mConn = conn;
	}

	/** Invites member into room (joining it first); from is unused, the inviter is the signed-in user. */
	public void joinChatGroupAsync(Address from, final XmppAddress room, final String member) {
		new Thread() {
			public void run() {
				XmppChatSession session = (XmppChatSession) mConn.joinMultiUserChatSession(room.getAddress(), room.getAddress());
				if (session != null) {
					session.inviteContact("", member);
				}
			}
		}.start();
	}
}
