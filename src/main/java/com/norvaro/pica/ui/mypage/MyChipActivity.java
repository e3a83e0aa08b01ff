package com.norvaro.pica.ui.mypage;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.views.PagerSlidingTabStrip;

/**
 * My chips: the balance (chips x 550 MNT), the charge and use histories as tabbed pages, and a
 * button to buy chips; reloaded on every return.
 */
public class MyChipActivity extends BaseActivity {
	/** The page fragments as the pager made or restored them. */
	private final Fragment[] mPages = new Fragment[2];
	private TextView mTxtMyChips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_chip_activity);
		setActionBarTitle(getString(R.string.str_my_chips));

		mTxtMyChips = (TextView) findViewById(R.id.tvMyChipsCount);
		findViewById(R.id.btnBuyChips).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MyChipActivity.this, PurchaseChipActivity.class));
			}
		});

		final String[] titles = {getString(R.string.mychip_tab_charged), getString(R.string.mychip_tab_used)};
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new ChargedChipsFragment() : new UsedChipsFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				mPages[position] = (Fragment) super.instantiateItem(container, position);
				return mPages[position];
			}

			@Override
			public int getCount() {
				return mPages.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
		});
		((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String apiKey = ImApp.getInstance().api_key;
		if (apiKey == null) {
			return;
		}
		new AsyncTask<Void, Void, Integer[]>() {
			@Override
			protected Integer[] doInBackground(Void... params) {
				return ImApp.getInstance().getMyChips(apiKey);
			}

			@Override
			protected void onPostExecute(Integer[] result) {
				if (result == null) {
					mTxtMyChips.setText("0\u20ae");
					return;
				}
				mTxtMyChips.setText(String.valueOf(result[0] * 550) + "\u20ae");
				if (mPages[0] != null && mPages[0].getView() != null) {
					((ChargedChipsFragment) mPages[0]).getChargedHistory(apiKey, result[1]);
				}
				if (mPages[1] != null && mPages[1].getView() != null) {
					((UsedChipsFragment) mPages[1]).getUsedHistory(apiKey, result[2]);
				}
			}
		}.execute();
	}
}
