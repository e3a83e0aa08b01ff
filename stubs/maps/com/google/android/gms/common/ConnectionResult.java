/*
 * Stand-in for Google Play services (not the real library), kept to what this app calls:
 * the status codes MapActivity compares and switches on.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int INVALID_ACCOUNT = 5;
	public static final int NETWORK_ERROR = 7;

	private ConnectionResult() {
	}
}
