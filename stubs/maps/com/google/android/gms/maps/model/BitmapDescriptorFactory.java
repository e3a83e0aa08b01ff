/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** Wraps the bitmap as is; a null bitmap makes the marker draw as a dot. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
