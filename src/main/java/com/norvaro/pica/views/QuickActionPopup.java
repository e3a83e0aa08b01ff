/*
 * Builds a PopupWindow whose content is a vertical column made of an up arrow, the item list and a
 * down arrow. addActionItem appends one TextView per item, and its click closes the window and
 * then reports the item's position and action id to the click listener. show measures the content,
 * decides whether to open below or above the anchor, and shows only the arrow on the anchor's
 * side, with its drawable if one is set. It also aligns that arrow with the anchor's centre. Every
 * dismissal of the window reaches mDismissListener through the window's own dismiss listener.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup menu of QuickActionItems shown below (or, without room, above) an anchor view,
 * with optional arrow drawables pointing at the anchor.
 */
public class QuickActionPopup {

	public interface OnActionItemClickListener {
		void onItemClick(QuickActionPopup source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final PopupWindow mWindow;
	private final LinearLayout mItems;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	/**
	 * Number of items added so far; each new item takes the current value as its 0-based position.
	 */
	private int mItemCount;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	/** orientation is LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1). */
	public QuickActionPopup(Context context, int orientation) {
		mContext = context;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		mArrowUp = new ImageView(context);
		mArrowDown = new ImageView(context);
		mItems = new LinearLayout(context);
		mItems.setOrientation(orientation);
		mItems.setBackgroundDrawable(new ColorDrawable(0xEE333333));
		root.addView(mArrowUp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(mItems, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(mArrowDown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// a background is needed for touches outside the popup to dismiss it
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mDismissListener != null)
					mDismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final QuickActionItem item) {
		// The position is fixed when the item is added, in order of addition.
		final int pos = mItemCount++;
		float density = mContext.getResources().getDisplayMetrics().density;
		int pad = (int) (12 * density);
		TextView view = new TextView(mContext);
		view.setText(item.title);
		view.setTextColor(item.textColor);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(pad, pad, pad * 2, pad);
		view.setMinWidth((int) (140 * density));
		if (item.icon != null) {
			view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
			view.setCompoundDrawablePadding(pad);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The window is closed before the click is passed on, so the listener runs with
				// the popup already gone.
				mWindow.dismiss();
				if (mItemClickListener != null)
					mItemClickListener.onItemClick(QuickActionPopup.this, pos, item.actionId);
			}
		});
		mItems.addView(view);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	/** Background of the item list, and the arrows shown above or below it (either may be null). */
	public void setBackgroundDrawables(Drawable background, Drawable arrowUp, Drawable arrowDown) {
		if (background != null)
			mItems.setBackgroundDrawable(background);
		mArrowUp.setImageDrawable(arrowUp);
		mArrowDown.setImageDrawable(arrowDown);
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		int anchorBottom = location[1] + anchor.getHeight();
		int anchorCenter = location[0] + anchor.getWidth() / 2;

		// Both arrows are hidden first so the fit test below measures only the item list.
		mArrowUp.setVisibility(View.GONE);
		mArrowDown.setVisibility(View.GONE);
		View content = mWindow.getContentView();
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Opens above only when the room below is too small and the room above is larger, e.g.
		// screen 1000, anchor 700..800 and content 300: 200 < 300 and 700 > 200, so above, with y
		// = 700 - height.
		boolean above = screenHeight - anchorBottom < content.getMeasuredHeight() && location[1] > screenHeight - anchorBottom;
		ImageView arrow = above ? mArrowDown : mArrowUp;
		if (arrow.getDrawable() != null)
			arrow.setVisibility(View.VISIBLE);
		// Measured again because the arrow now shown changes the content's size.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = content.getMeasuredWidth();
		int height = content.getMeasuredHeight();

		// Centres on the anchor and clamps to the screen, e.g. anchor centre 50, width 200 and
		// screen 480: min(-50, 280) = -50, then max gives 0.
		int x = Math.max(0, Math.min(anchorCenter - width / 2, screenWidth - width));
		int y = above ? location[1] - height : anchorBottom;
		if (arrow.getVisibility() == View.VISIBLE) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) arrow.getLayoutParams();
			// The margin is taken from the popup's left edge, so the arrow's centre lies under the
			// anchor's centre, e.g. 50 - 0 - arrowWidth/2.
			lp.leftMargin = Math.max(0, anchorCenter - x - arrow.getMeasuredWidth() / 2);
			arrow.setLayoutParams(lp);
		}
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
