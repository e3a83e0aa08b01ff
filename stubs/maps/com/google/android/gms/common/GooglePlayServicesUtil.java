/*
 * Stand-in for Google Play services (not the real library), kept to what this app calls.
 * The stand-in maps need no installed services, so they always count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
