/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Latitude is clamped to [-90, 90]; longitude is normalised to [-180, 180).
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		double lng = (longitude + 180.0) % 360.0;
		if (lng < 0) {
			lng += 360.0;
		}
		this.longitude = lng - 180.0;
	}
}
