/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 * A marker on a GoogleMap: a fixed position with a title, snippet and optional icon.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final Bitmap iconBitmap;
	private final Runnable onShowInfoWindow;

	/**
	 * Stand-in plumbing: made by GoogleMap.addMarker. onShowInfoWindow is how the map hears of
	 * showInfoWindow. A missing position means 0,0.
	 */
	public Marker(MarkerOptions options, Runnable onShowInfoWindow) {
		this.position = options.position != null ? options.position : new LatLng(0, 0);
		this.title = options.title;
		this.snippet = options.snippet;
		this.iconBitmap = options.icon != null ? options.icon.bitmap : null;
		this.onShowInfoWindow = onShowInfoWindow;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Asks the map to show this marker's info window. */
	public void showInfoWindow() {
		if (onShowInfoWindow != null) {
			onShowInfoWindow.run();
		}
	}

	/** Stand-in plumbing: read by the map's view to place the marker. */
	public LatLng getPosition() {
		return position;
	}

	/** Stand-in plumbing: the icon image the map's view draws, or null to draw a dot. */
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
}
