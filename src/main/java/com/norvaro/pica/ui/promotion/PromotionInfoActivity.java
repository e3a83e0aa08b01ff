package com.norvaro.pica.ui.promotion;

import android.os.Bundle;

import com.norvaro.pica.R;
import com.norvaro.pica.ui.BaseActivity;

/**
 * How the promotion works: a page of text opened from the promotion screen's info menu.
 */
public class PromotionInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_info_activity);
		setActionBarTitle(getString(R.string.more_promotion_btn_title));
	}
}
