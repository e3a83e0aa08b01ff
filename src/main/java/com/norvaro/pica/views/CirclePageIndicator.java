/*
 * Draws a centred row of circles, one per page of the attached ViewPager, plus a filled circle
 * marking the current page. setViewPager makes this view the pager's page-change listener.
 * onPageScrolled, onPageSelected and onPageScrollStateChanged update the current page, swipe
 * offset and snap page, redraw, and pass each event on to the listener given to
 * setOnPageChangeListener. Subclasses change how many circles are drawn, and which circle a pager
 * position maps to, by overriding getCircleCount and getCircleIndex. setCurrentItem calls the
 * pager directly, so setViewPager must come first.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager, with the current page's circle filled. Page
 * changes are forwarded to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private int mIntervalTimes = 3;	// distance between circle centres, in radii
	private boolean mSnap;

	protected ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	/**
	 * The page the fill sits on when snap is on. It changes only on a selection while idle or
	 * snapping, and when scrolling settles.
	 */
	private int mSnapPage;
	/**
	 * Fraction of the swipe from mCurrentPage toward the next page, from 0 up to 1.
	 */
	private float mPageOffset;
	private int mScrollState;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default radius is 3dp, for example 6px at density 2.
		mRadius = 3 * getResources().getDisplayMetrics().density;
		mPagePaint.setStyle(Paint.Style.FILL);
		mPagePaint.setColor(0x55888888);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setColor(0xFF888888);
		// A width of 0 means onDraw draws no stroke ring.
		mStrokePaint.setStrokeWidth(0);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(0xFF888888);
	}

	public void setCircleIntervalTimes(int times) {
		mIntervalTimes = times;
		invalidate();
	}

	public void setRadius(float radius) {
		mRadius = radius;
		invalidate();
	}

	public void setFillColor(int color) {
		mFillPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mStrokePaint.setColor(color);
		invalidate();
	}

	public void setStrokeWidth(float width) {
		mStrokePaint.setStrokeWidth(width);
		invalidate();
	}

	public void setPageColor(int color) {
		mPagePaint.setColor(color);
		invalidate();
	}

	/** With snap on, the filled circle jumps between pages instead of following the swipe. */
	public void setSnap(boolean snap) {
		mSnap = snap;
		invalidate();
	}

	/** Number of circles for an adapter of count pages. */
	protected int getCircleCount(int count) {
		return count;
	}

	/** Circle index shown for pager position page. */
	protected int getCircleIndex(int page) {
		return page;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;
		int count = getCircleCount(mViewPager.getAdapter().getCount());
		if (count == 0)
			return;
		// Example: radius 6 and interval 3 give a step of 18. With 4 circles the outer centres are
		// 54px apart, so in a 200px view with no padding x0 is (200 - 54) / 2 = 73.
		float step = mRadius * mIntervalTimes;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float x0 = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - step * (count - 1)) / 2f;
		// Empty and stroked circles shrink by half the stroke width, so the ring's outer edge
		// lines up with the filled circle's radius.
		float pageRadius = mRadius - (mStrokePaint.getStrokeWidth() > 0 ? mStrokePaint.getStrokeWidth() / 2f : 0);
		for (int i = 0; i < count; i++) {
			float cx = x0 + i * step;
			// A fully transparent page colour is not drawn.
			if (mPagePaint.getAlpha() > 0)
				canvas.drawCircle(cx, cy, pageRadius, mPagePaint);
			if (mStrokePaint.getStrokeWidth() > 0)
				canvas.drawCircle(cx, cy, pageRadius, mStrokePaint);
		}
		// Without snap the fill slides: at page 1 with offset 0.5 it sits halfway between circles
		// 1 and 2. The clamp keeps wrap-around copies and overscroll from moving it beyond the
		// row.
		float position = mSnap ? getCircleIndex(mSnapPage) : getCircleIndex(mCurrentPage) + mPageOffset;
		position = Math.max(0, Math.min(position, count - 1));
		canvas.drawCircle(x0 + position * step, cy, mRadius, mFillPaint);
	}

	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any listener the pager had, so other code has to listen through
		// setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mSnapPage = view.getCurrentItem();
		mPageOffset = 0;
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		mCurrentPage = mSnapPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Without snap, a selection made during a drag is ignored here, because onPageScrolled
		// already tracks the position.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = mSnapPage = position;
			invalidate();
		}
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mScrollState = state;
		// When scrolling settles, the snap page catches up with the pager's current item.
		if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
			mSnapPage = mViewPager.getCurrentItem();
			invalidate();
		}
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
