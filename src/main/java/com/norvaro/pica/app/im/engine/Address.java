package com.norvaro.pica.app.im.engine;

/**
 * The address of a contact or room.
 */
public abstract class Address {
	public abstract String getAddress();
}
