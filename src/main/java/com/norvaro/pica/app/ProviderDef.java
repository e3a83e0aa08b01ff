package com.norvaro.pica.app;

/**
 * One IM provider row: its id, name and full name.
 */
public class ProviderDef {
	public long mId;
	public String mName;
	public String mFullName;

	public ProviderDef(long id, String name, String fullName) {
		mId = id;
		mName = name;
		mFullName = fullName;
	}
}
