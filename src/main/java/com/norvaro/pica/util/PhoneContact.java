/*
 * Pairs a phone number with a nickname that defaults to empty.
 */
package com.norvaro.pica.util;

public class PhoneContact
{
	public String phoneNumber = null;
	public String nickName = "";
	
	public PhoneContact()
	{
	}
}
