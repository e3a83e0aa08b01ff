package com.norvaro.pica.views;

import android.content.Context;
import android.util.AttributeSet;

import com.norvaro.pica.R;

/**
 * The item store's tab strip: a PagerSlidingTabStrip with the store's indicator colour.
 */
public class PagerSlidingTabStripItemStore extends PagerSlidingTabStrip {

	/** Implemented by a pager adapter that supplies its own view for each store tab. */
	public interface ViewTabProvider extends PagerSlidingTabStrip.ViewTabProvider {
	}

	public PagerSlidingTabStripItemStore(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndicatorColor(getResources().getColor(R.color.item_store_tab_indicator_color));
	}
}
