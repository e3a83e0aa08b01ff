/*
 * Mutable member record; status defaults to 0, matching neither status constant, while type
 * defaults to TYPE_FRIEND.
 */
package com.norvaro.pica.util.datamodel;

public class ChatRoomMemberItem {
	static public int STATUS_NORMAL = 1;
	static public int STATUS_BLOCKED = 2;
	static public int TYPE_ME = 1;
	static public int TYPE_FRIEND = 0;
	public String address = "";
	public String nickName = "";
	public int status = 0;
	public int type = TYPE_FRIEND;
}
