/*
 * Holds one person's record as a plain mutable bean. The address and name are given at
 * construction, and the greeting, profile strings, Facebook id and info and distance are set
 * afterwards. The public sub_type and favor fields are read and written directly by callers.
 */
package com.norvaro.pica.app.im.engine;

/**
 * A person as the server or the roster knows them. sub_type: 0 none, 2 request sent,
 * 3 request received, 4 friend.
 */
public class Contact {
	/**
	 * getContact fills this from the row's subscriptionType column, and subscriptionChanged
	 * compares it with 2 and 3 to tell a sent request from a received one.
	 */
	public int sub_type;
	public int favor;

	private Address mAddress;
	private String mName;
	private String mGreeting;
	private String mStatus, mGender, mRegion;
	private String mFacebookId;
	private String[] mFacebookInfo;
	private double mDistance;

	public Contact(Address address, String name) {
		mAddress = address;
		mName = name;
	}

	public Address getAddress() { return mAddress; }
	public void setAddress(Address address) { mAddress = address; }
	public String getName() { return mName; }
	public void setName(String name) { mName = name; }
	public String getGreeting() { return mGreeting; }
	public void setGreeting(String greeting) { mGreeting = greeting; }
	public String getStatus() { return mStatus; }
	public String getGender() { return mGender; }
	public String getRegion() { return mRegion; }

	/**
	 * Overwrites all three profile strings at once, so a null argument clears the old value.
	 */
	public void setProfile(String status, String gender, String region) {
		mStatus = status;
		mGender = gender;
		mRegion = region;
	}

	public String getFacebookId() { return mFacebookId; }
	public void setFacebookId(String id) { mFacebookId = id; }
	public String[] getFacebookInfo() { return mFacebookInfo; }
	public void setFacebookInfo(String[] info) { mFacebookInfo = info; }
	/** Metres from the searcher; 0 when unknown. */
	public double getDistance() { return mDistance; }
	public void setDistance(double metres) { mDistance = metres; }
}
