package com.norvaro.pica.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.engine.Contact;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One found person in the search and nearby lists: avatar, name and, for nearby results, the distance.
 */
public class FindFriendView extends LinearLayout {
	private CircularImageView mAvatar;
	private TextView mName, mDistance;

	public FindFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAvatar = (CircularImageView) findViewById(R.id.imgProfile);
		mName = (TextView) findViewById(R.id.txtName);
		mDistance = (TextView) findViewById(R.id.txtDistance);
	}

	/** listType 0 is a search result (no distance), 1 a nearby result showing distanceLabel. */
	public void bind(Contact contact, int listType, String distanceLabel) {
		ImageLoader.getInstance().displayImage(contact.getAddress().getAddress(), mAvatar,
				ImApp.getInstance().avatar_imageloader_options);
		mName.setText(contact.getName());
		mDistance.setText(distanceLabel);
		mDistance.setVisibility(listType == 1 ? View.VISIBLE : View.GONE);
	}
}
