/*
 * Shows a horizontally scrolling row of tabs for a ViewPager and draws a thin underline plus a
 * thicker indicator bar under the current tab. setViewPager must come first: it installs the inner
 * PageListener on the pager and builds one tab view per page. The listener then writes the shared
 * position and offset fields, scrolls the strip and redraws, and it forwards each event to the
 * delegate given to setOnPageChangeListener. onDraw reads the same two fields to place the
 * indicator, sliding it between two tabs while a swipe is in progress.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs bound to a ViewPager: one tab view per page (from a ViewTabProvider adapter, else
 * the page title), an underline along the bottom and an indicator bar that follows the pager.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/** Implemented by a pager adapter that supplies its own view for each tab. */
	public interface ViewTabProvider {
		View getPageView(int position);
	}

	private final LinearLayout mTabsContainer;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final PageListener mPageListener = new PageListener();
	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegate;

	/**
	 * Page at the left of the current swipe, plus the fraction (0..1) of the way toward the next
	 * page; both are written by PageListener and read by onDraw.
	 */
	private int mCurrentPosition;
	private float mCurrentOffset;
	private int mIndicatorColor = 0xFF1E88E5;
	private int mUnderlineColor = 0x1A000000;
	private final int mIndicatorHeight;
	private final int mUnderlineHeight;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill-viewport stretches the tab container to the strip's width, so the weighted tabs
		// share it when they fit.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding, e.g. density 2 gives (int) 6.5 = 6 px; the
		// underline is kept at no less than 1 px.
		mIndicatorHeight = (int) (3 * density + 0.5f);
		mUnderlineHeight = Math.max(1, (int) (density + 0.5f));
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// This replaces any listener already on the pager, so other code gets page events through
		// setOnPageChangeListener, which PageListener forwards to.
		pager.setOnPageChangeListener(mPageListener);
		mCurrentPosition = pager.getCurrentItem();
		mCurrentOffset = 0;
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Without an adapter the strip is left with no tabs.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// A provider's view is used when it is non-null; otherwise the page title goes in a
			// centred TextView.
			View tab = adapter instanceof ViewTabProvider ? ((ViewTabProvider) adapter).getPageView(i) : null;
			if (tab == null) {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				tab = text;
			}
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 gives every tab an equal share of the container's width.
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegate = listener;
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	/** The tab view at position, or null when there is none. */
	public View getTab(int position) {
		return mTabsContainer.getChildAt(position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		mPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mPaint);

		View current = getTab(mCurrentPosition);
		if (current == null)
			return;
		float left = current.getLeft();
		float right = current.getRight();
		View next = getTab(mCurrentPosition + 1);
		// Moves both edges toward the next tab by the swipe fraction, e.g. current 0..100, next
		// 100..200 and offset 0.25 give an indicator at 25..125.
		if (next != null && mCurrentOffset > 0f) {
			left += (next.getLeft() - left) * mCurrentOffset;
			right += (next.getRight() - right) * mCurrentOffset;
		}
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);
	}

	private void scrollToTab(int position, float offset) {
		View tab = getTab(position);
		if (tab == null)
			return;
		// Follows the swipe inside the tab, then subtracts half the spare width to centre it, e.g.
		// strip 400, tab 100 at left 300, offset 0 gives scrollTo(150); the scroll view clamps the
		// value at its ends.
		int x = tab.getLeft() + (int) (tab.getWidth() * offset);
		scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mCurrentPosition = position;
			mCurrentOffset = positionOffset;
			scrollToTab(position, positionOffset);
			invalidate();
			if (mDelegate != null)
				mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			// While a swipe offset is pending, onPageScrolled already tracks the position, so this
			// only moves the indicator for a selection made without a swipe.
			if (mCurrentOffset == 0f) {
				mCurrentPosition = position;
				invalidate();
			}
			if (mDelegate != null)
				mDelegate.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// When scrolling stops, the pager's item is read back and the offset is cleared,
				// so the indicator and scroll settle exactly on one tab.
				mCurrentPosition = mPager.getCurrentItem();
				mCurrentOffset = 0;
				scrollToTab(mCurrentPosition, 0);
				invalidate();
			}
			if (mDelegate != null)
				mDelegate.onPageScrollStateChanged(state);
		}
	}
}
