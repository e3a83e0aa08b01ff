/*
 * Mutable group member record with the same fields and defaults as the friend record.
 */
package com.norvaro.pica.util.datamodel;

public class GroupMemberItem {
	public String nickName = null;
	public String userName = null;
	public boolean isOnline = false;
	public String status = null;
	public int favor = 0;
	public boolean showItemHeader;
	public char firstChar;
}
