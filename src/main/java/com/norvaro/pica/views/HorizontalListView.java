/*
 * Lays adapter items side by side and scrolls by moving a content offset instead of the view's own
 * scroll. Each onLayout recycles every child, measures all items when the width cache is stale,
 * then adds and places only the items that overlap the visible width. Drags and flings from the
 * GestureDetector, and Scroller steps in computeScroll, all pass through scrollToOffset, which
 * clamps the offset and requests a new layout. Data changes and setAdapter clear the width cache,
 * so the next layout measures again. Taps are matched to a child by x and reported through
 * performItemClick.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * An AdapterView that lays its items out left to right, scrolls and flings horizontally, and
 * reports taps on an item to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int[] mItemWidths;		// measured width of every item, null when stale
	private int mContentWidth;
	private int mOffset;			// scroll position: content x shown at the left edge
	private int mFirstPosition;		// adapter position of child 0
	/**
	 * Detached children kept for reuse as convertView. The pool is cleared on setAdapter because
	 * those views came from the old adapter.
	 */
	private final ArrayList<View> mRecycled = new ArrayList<View>();
	private final Scroller mScroller;
	private final GestureDetector mGesture;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A null cache forces onLayout to measure every item again.
			mItemWidths = null;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching stops a running fling.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Once a drag starts, the parent is asked not to take the gesture. A positive
				// distanceX, from a finger moving left, raises the offset and moves the content
				// left.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollToOffset(mOffset + (int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Velocity is negated so a leftward fling moves toward larger offsets, bounded by
				// 0 and maxOffset.
				mScroller.fling(mOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Only x is checked, since children are laid out in a single row.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mRecycled.clear();
		removeAllViewsInLayout();
		mOffset = 0;
		mItemWidths = null;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position starts at the left edge. */
	@Override
	public void setSelection(int position) {
		// Before the first layout there are no widths, so nothing happens.
		if (mItemWidths == null)
			return;
		int x = 0;
		// Example: widths 40, 60 and 50 with position 2 give x = 100, which scrollToOffset then
		// clamps.
		for (int i = 0; i < position && i < mItemWidths.length; i++)
			x += mItemWidths[i];
		scrollToOffset(x);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGesture.onTouchEvent(ev);
		// The bitwise or makes sure super is always called, and the event counts as handled if
		// either side used it.
		return super.dispatchTouchEvent(ev) | handled;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			// Each Scroller step moves the offset, and the view keeps invalidating until the fling
			// ends.
			scrollToOffset(mScroller.getCurrX());
			if (!mScroller.isFinished())
				invalidate();
		}
	}

	private int maxOffset() {
		// Example: content 500 wide in a 300px view gives at most 200; content narrower than the
		// view gives 0.
		return Math.max(0, mContentWidth - getWidth());
	}

	private void scrollToOffset(int offset) {
		offset = Math.max(0, Math.min(offset, maxOffset()));
		if (offset != mOffset) {
			mOffset = offset;
			requestLayout();
		}
	}

	private View obtainView(int position) {
		// A recycled view is reused only when the adapter has one view type, since the pool does
		// not record types.
		View convert = mRecycled.isEmpty() || mAdapter.getViewTypeCount() != 1 ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convert, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// addViewInLayout adds the child without requesting another layout during this one.
		addViewInLayout(child, -1, lp, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Height is exact for a fixed or match_parent height, and capped at the padded height for
		// wrap_content. Width is unspecified unless fixed, so each item takes its natural width.
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
		return child;
	}

	private void recycleChildren() {
		for (int i = 0; i < getChildCount(); i++)
			mRecycled.add(getChildAt(i));
		removeAllViewsInLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Every pass starts from no children and rebuilds only the visible ones.
		recycleChildren();
		if (mAdapter == null)
			return;
		int count = mAdapter.getCount();
		// Items are measured again after a size change, when the cache is stale, or when the count
		// changes. Each item is obtained, measured and recycled right away, so measuring costs one
		// getView per item.
		if (changed || mItemWidths == null || mItemWidths.length != count) {
			mItemWidths = new int[count];
			mContentWidth = 0;
			for (int i = 0; i < count; i++) {
				mItemWidths[i] = obtainView(i).getMeasuredWidth();
				mContentWidth += mItemWidths[i];
				recycleChildren();
			}
			// The offset is clamped again because the content may have become narrower.
			mOffset = Math.max(0, Math.min(mOffset, maxOffset()));
		}

		// Example: no padding, offset 70, widths 40, 60 and 50 in an 80px view. Item 0 spans -70
		// to -30 and is skipped; item 1 spans -30 to 30 and becomes mFirstPosition 1; item 2 spans
		// 30 to 80; then x reaches 80 and the loop stops.
		int x = getPaddingLeft() - mOffset;
		int width = getWidth() - getPaddingRight();
		// Stays -1 if no item is visible.
		mFirstPosition = -1;
		for (int i = 0; i < count && x < width; i++) {
			if (x + mItemWidths[i] > 0) {
				if (mFirstPosition < 0)
					mFirstPosition = i;
				View child = obtainView(i);
				int childTop = getPaddingTop();
				child.layout(x, childTop, x + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			}
			x += mItemWidths[i];
		}
		invalidate();
	}
}
