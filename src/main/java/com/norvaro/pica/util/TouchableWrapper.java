/*
 * FrameLayout that tells a listener when a touch starts and ends, then passes every event on to
 * its children unchanged.
 */
package com.norvaro.pica.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

	public interface OnTouchListener {

		public void onTouch();

		public void onRelease();

	}

	private OnTouchListener onTouchListener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public void setTouchListener(OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A listener must be set before the first down or up event, or these calls throw. Other
		// actions, including ACTION_CANCEL, do not call onRelease.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchListener.onTouch();
			break;
		case MotionEvent.ACTION_UP:
			onTouchListener.onRelease();
			break;
		}

		return super.dispatchTouchEvent(event);
	}

}
