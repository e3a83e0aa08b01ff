/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls:
 * the camera target handed to OnCameraChangeListener.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;

	/** Stand-in plumbing: built by GoogleMap when it reports a camera change. */
	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
