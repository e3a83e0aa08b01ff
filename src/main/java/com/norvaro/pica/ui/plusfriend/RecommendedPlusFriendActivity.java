package com.norvaro.pica.ui.plusfriend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.norvaro.pica.R;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.PagerSlidingTabStrip;

/**
 * PICA Stars: the followed stars and their messages as tabbed pages; the pages run themselves.
 */
public class RecommendedPlusFriendActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommended_plus_friend_activity);
		setActionBarTitle(getString(R.string.more_plus_friend_btn_text));

		final String[] titles = {getString(R.string.friend_list_plus_friend_name_text), getString(R.string.plus_friend_tab_messages)};
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new PlusFriendListFragment() : new PlusFriendMessagesFragment();
			}

			@Override
			public int getCount() {
				return titles.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
	}
}
