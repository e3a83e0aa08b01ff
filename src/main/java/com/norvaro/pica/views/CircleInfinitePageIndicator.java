package com.norvaro.pica.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A CirclePageIndicator for a wrapping pager whose adapter holds copies of the last and first
 * page at positions 0 and count-1: it shows one circle per real page.
 */
public class CircleInfinitePageIndicator extends CirclePageIndicator {

	public CircleInfinitePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The pager's current position, wrap-around copies included. */
	public int getCurrentPage() {
		return mViewPager == null ? 0 : mViewPager.getCurrentItem();
	}

	@Override
	protected int getCircleCount(int count) {
		return count > 2 ? count - 2 : count;
	}

	@Override
	protected int getCircleIndex(int page) {
		int count = mViewPager.getAdapter().getCount();
		if (count <= 2)
			return page;
		int real = count - 2;
		return ((page - 1) % real + real) % real;
	}
}
