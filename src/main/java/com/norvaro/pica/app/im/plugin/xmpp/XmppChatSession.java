/*
 * Represents one open chat backed by an XmppConnection. Without a MultiUserChat it sends chat-type
 * messages straight to an address; with one it sends through the room. The connection supplies the
 * chat id, the content resolver and storage, so each message sent without an exception is also
 * written as an outgoing row. convertToGroupChat turns a one-to-one session into a room session.
 * leave undoes a session by leaving any room, deleting its rows and dropping it from the
 * connection's session map.
 */
package com.norvaro.pica.app.im.plugin.xmpp;

import android.content.ContentResolver;
import android.net.Uri;

import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.provider.Imps;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A chat over the connection: one-to-one with an address, or a multi-user room. Messages are
 * kept as Imps.Messages rows of the chat (thread_id = the chat's id).
 */
public class XmppChatSession implements IChatSession {
	private final XmppConnection mConn;
	private final long mId;
	private String mAddress;
	MultiUserChat mMuc;

	XmppChatSession(XmppConnection conn, long id, String address, MultiUserChat muc) {
		mConn = conn;
		mId = id;
		mAddress = address;
		mMuc = muc;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mAddress;
	}

	public boolean isGroupChatSession() {
		return mMuc != null;
	}

	/** Opens a new room with the partner in it; this session becomes the room. */
	public void convertToGroupChat() {
		if (mMuc != null) {
			return;
		}
		String partner = mAddress;
		String room = "chat" + System.currentTimeMillis() + "@conference." + mConn.getDomain();
		MultiUserChat muc = mConn.joinRoom(room);
		if (muc == null) {
			return;
		}
		// mMuc and mAddress change only after a successful join, so a failed join leaves the
		// session one-to-one and untouched.
		mMuc = muc;
		mAddress = room;
		// openRoomChat registers the session under the room address, so it must come after
		// mAddress changes; closeSession later removes the session by getName, which is now the
		// room.
		mConn.openRoomChat(this, room);
		inviteContact("", partner);
	}

	public void inviteContact(String reason, String address) {
		if (mMuc != null) {
			mMuc.invite(address, reason);
		}
	}

	public int leave() {
		if (mMuc != null) {
			mMuc.leave();
		}
		ContentResolver cr = mConn.resolver();
		// The chat's messages are deleted before the chat row itself, and leave returns 0 whatever
		// happens.
		cr.delete(Imps.Messages.CONTENT_URI, "thread_id=?", new String[] {String.valueOf(mId)});
		cr.delete(Uri.withAppendedPath(Imps.Chats.CONTENT_URI, String.valueOf(mId)), null, null);
		mConn.closeSession(this);
		return 0;
	}

	public boolean sendMessage(String body) {
		try {
			Message message;
			if (mMuc != null) {
				message = mMuc.createMessage();
				message.setBody(body);
				mMuc.sendMessage(message);
			} else {
				message = new Message(mAddress, Message.Type.chat);
				message.setBody(body);
				mConn.send(message);
			}
			// Reached only when sending threw nothing; any exception returns false and stores no
			// row.
			mConn.storeMessage(mId, message.getPacketID(), mConn.myAddress(), body, Imps.Messages.TYPE_OUTGOING);
			return true;
		} catch (Exception e) {
			DebugConfig.error("XmppChatSession", "sendMessage", e);
			return false;
		}
	}
}
