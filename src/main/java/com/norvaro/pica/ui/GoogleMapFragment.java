/*
 * Wraps the map fragment's view in a TouchableWrapper so that the listener given to
 * setTouchListener receives touches on the map. setActivity and setTouchListener must be called
 * before onCreateView, which uses both.
 */
package com.norvaro.pica.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.norvaro.pica.util.TouchableWrapper;

public class GoogleMapFragment extends SupportMapFragment
{
	private View mOriginalContentView;
	private TouchableWrapper mTouchView;
	private MapActivity activity;
	private TouchableWrapper.OnTouchListener touchListener;
	
	public void setActivity(MapActivity act) {
		activity = act;
	}
	
	public void setTouchListener(TouchableWrapper.OnTouchListener tListener) {
		touchListener = tListener;
	}
	
	@Override
	public View onCreateView(
	        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {      
	    mOriginalContentView = super.onCreateView(inflater, container, savedInstanceState);
	    
	    mTouchView = new TouchableWrapper(activity);  

	    mTouchView.addView(mOriginalContentView);

	    mTouchView.setTouchListener(touchListener);	    
	    return mTouchView;
	}

	/**
	 * Returns the inner map view, not the wrapper that onCreateView returned.
	 */
	@Override
	public View getView() {
	    return mOriginalContentView;
	}
}
