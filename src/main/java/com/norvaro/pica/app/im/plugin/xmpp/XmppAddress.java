/*
 * Wraps an address string unchanged: getAddress returns exactly what the constructor received,
 * with no parsing or checks.
 */
package com.norvaro.pica.app.im.plugin.xmpp;

import com.norvaro.pica.app.im.engine.Address;

/**
 * A bare XMPP address (local@domain).
 */
public class XmppAddress extends Address {
	private final String mAddress;

	public XmppAddress(String address) {
		mAddress = address;
	}

	@Override
	public String getAddress() {
		return mAddress;
	}
}
