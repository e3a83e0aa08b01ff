/*
 * Stand-in for Google Play services maps (not the real library), kept to what this app calls.
 * A support-library fragment whose view is the GoogleMap's plain drawing surface.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
	}

	/**
	 * The map exists from the first call, before the view does: its camera, markers and
	 * listeners are plain state that the view shows once it is created.
	 */
	public final GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().attachView(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (map != null) {
			map.detachView();
		}
	}
}
