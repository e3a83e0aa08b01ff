/*
 * Mutable friend record; showItemHeader and firstChar lack initializers, so they start as false
 * and the zero char.
 */
package com.norvaro.pica.util.datamodel;

public class FriendItem {
	public String nickName = null;
	public String userName = null;
	public boolean isOnline = false;
	public String status = null;
	public int favor = 0;
	public boolean showItemHeader;
	public char firstChar;
}
