/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 * A camera move as built by CameraUpdateFactory: a new target and, optionally, a new zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	/** NaN keeps the current zoom. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
