/*
 * Sees every touch before the list does. A press on a row starts a long-press timer, and when it
 * fires a drag begins. A tap that starts and ends on a row's remove view reports a removal. While
 * a drag is active, every event goes to drag instead of the list, and dispatchDraw paints a
 * snapshot of the row at mFloatTop. Without a DropListener no drag ever starts.
 */
package com.norvaro.pica.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.norvaro.pica.R;

/**
 * A ListView whose rows can be reordered by long-pressing a row and dragging it (the
 * DropListener gets the from and to positions), and removed by tapping the row's visible
 * R.id.btnRemove view (the RemoveListener gets the position).
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private final int mTouchSlop;
	private final Paint mFloatPaint = new Paint();

	private int mDownX, mDownY, mDownPosition = INVALID_POSITION;
	private int mRemovePosition = INVALID_POSITION;	// row whose remove view was pressed
	private boolean mDragging;
	private Bitmap mFloatBitmap;
	private int mFloatTop, mTouchOffsetY;
	/**
	 * These hold the last touch point. startDrag reads them because it runs from a timer and has
	 * no event of its own.
	 */
	private int mLastX, mLastY;

	private final Runnable mStartDrag = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFloatPaint.setAlpha(200);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		mLastX = x;
		mLastY = y;
		if (mDragging) {
			drag(ev.getAction(), y);
			// Returning here keeps the list from scrolling or pressing rows during a drag.
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDownPosition = pointToPosition(x, y);
			// A press on the remove view counts as a possible removal and never starts a drag.
			mRemovePosition = hitsRemoveView(mDownPosition, x, y) ? mDownPosition : INVALID_POSITION;
			if (mDownPosition != INVALID_POSITION && mDropListener != null && mRemovePosition == INVALID_POSITION)
				postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving farther than the touch slop makes the gesture a scroll, so neither a drag nor
			// a removal follows.
			if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) {
				removeCallbacks(mStartDrag);
				mRemovePosition = INVALID_POSITION;
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mStartDrag);
			if (mRemovePosition != INVALID_POSITION && mRemoveListener != null
					&& hitsRemoveView(mRemovePosition, x, y)) {
				final int which = mRemovePosition;
				// Posted so the listener runs only after the list has finished handling this
				// event.
				post(new Runnable() {
					@Override
					public void run() {
						mRemoveListener.remove(which);
					}
				});
			}
			mRemovePosition = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mStartDrag);
			mRemovePosition = INVALID_POSITION;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean hitsRemoveView(int position, int x, int y) {
		// Children are indexed by visible slot, so the adapter position is shifted by the first
		// visible position; a row that is off screen gives null.
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		View remove = row == null ? null : row.findViewById(R.id.btnRemove);
		if (remove == null || !remove.isShown())
			return false;
		Rect rect = new Rect();
		remove.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(remove, rect);
		return rect.contains(x, y);
	}

	private void startDrag() {
		View row = getChildAt(mDownPosition - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0)
			return;
		// a translucent copy of the row follows the finger
		mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloatBitmap));
		mTouchOffsetY = mLastY - row.getTop();
		mFloatTop = row.getTop();
		mDragging = true;
		performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
		// the list and its rows stop tracking this gesture
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mLastX, mLastY, 0);
		// Sent to super rather than to this class, because mDragging is already true and would
		// route the event to drag.
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		invalidate();
	}

	private void drag(int action, int y) {
		if (action == MotionEvent.ACTION_MOVE) {
			// Keeps the snapshot inside the list: with a list 600 high and a row 100 high,
			// mFloatTop stays between 0 and 500.
			mFloatTop = Math.max(0, Math.min(y - mTouchOffsetY, getHeight() - mFloatBitmap.getHeight()));
			// Within the top or bottom sixth (100 of 600 pixels), each move scrolls the list by
			// half a row.
			int edge = getHeight() / 6;
			if (y < edge)
				smoothScrollBy(-mFloatBitmap.getHeight() / 2, 50);
			else if (y > getHeight() - edge)
				smoothScrollBy(mFloatBitmap.getHeight() / 2, 50);
			invalidate();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// The target is the row under the snapshot's centre, not the row under the finger.
			int to = pointToPosition(getWidth() / 2, mFloatTop + mFloatBitmap.getHeight() / 2);
			if (to == INVALID_POSITION)
				to = mFloatTop <= 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			mDragging = false;
			mFloatBitmap.recycle();
			mFloatBitmap = null;
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			// Only a release drops the row. A cancel, or a release back on the starting row, ends
			// the drag without reporting a move.
			if (action == MotionEvent.ACTION_UP && to != mDownPosition && to >= 0 && to < count)
				mDropListener.drop(mDownPosition, to);
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragging && mFloatBitmap != null)
			canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
	}
}
