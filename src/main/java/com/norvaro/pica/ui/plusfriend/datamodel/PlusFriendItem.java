/*
 * Holds one plus-friend profile as public mutable fields that start as null, zero or false;
 * callers set isFriend and isLoaded as flags on the record.
 */
package com.norvaro.pica.ui.plusfriend.datamodel;

public class PlusFriendItem
{
	public String id = null;
	public String userid = null;
	public String display_name = null;
	public String status_message = null;
	public String induce_message = null;
	public String description = null;
	public String phone_number = null;
	public int image_count = 0;
	public long follow_count = 0;
	public String home_url = null;
	public String website = null;
	public String alarmState = null;
	
	public boolean isFriend = false;
	public boolean isLoaded = false;
	
	public PlusFriendItem()
	{
	}
}
