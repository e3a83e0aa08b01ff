/*
 * Mutable record pairing a phone number and a name with an integer mark.
 */
package com.norvaro.pica.util.datamodel;

public class EventMemberItem {
	public String phoneNumber = null;
	public String name = null;
	public int mark = 0;
}
