/*
 * Renders one gift entry of an event group, showing its name, point value, plus count, a group
 * mark and a confirmed tick, with the gift image loaded by the image loader. onFinishInflate looks
 * up the child views once and stores them as the view tag, and bind reads that tag, so bind must
 * run after inflation. A static DisplayImageOptions built by the first constructed instance is
 * shared by every later instance.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.util.datamodel.EventGroupGiftItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("NewApi")
public class EventGroupGiftView extends LinearLayout {

	private ViewHolder mHolder = null;

	private Context mContext;

	Resources r;

	class ViewHolder {
		CircularImageView mAvatar;
		TextView tvName, tvPoint, tvPlusNum;
		View viewGroupMark;
		ImageView ivConfirm;
	}

	public EventGroupGiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// set the "context"
		mContext = context;
		r = mContext.getResources();
		// Built once and then reused: memory cache only, with the event icon shown while loading,
		// for an empty URI and on failure.
		if (giftImageOptions == null) {
			giftImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.ic_event)
					.showImageForEmptyUri(R.drawable.ic_event)
					.showImageOnFail(R.drawable.ic_event)
					.cacheInMemory(true)
					.cacheOnDisk(false)
					.resetViewBeforeLoading(true)
					.considerExifParams(true)
					.build();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Get the ViewHolder of this view.
		mHolder = (ViewHolder) this.getTag();
		if (mHolder == null) {
			mHolder = new ViewHolder();
			mHolder.mAvatar = (CircularImageView) findViewById(R.id.imgPropile);
			mHolder.tvName = (TextView) findViewById(R.id.tvName);
			mHolder.viewGroupMark = findViewById(R.id.viewGroupMark);
			mHolder.tvPoint = (TextView) findViewById(R.id.tvPoint);
			mHolder.tvPlusNum = (TextView) findViewById(R.id.tvPlusNum);
			mHolder.ivConfirm = (ImageView) findViewById(R.id.ivChosen);
			this.setTag(mHolder);
		}
	}

	private static DisplayImageOptions giftImageOptions;

	public void bind(EventGroupGiftItem item) {

		// Get the ViewHolder of this view.
		mHolder = (ViewHolder) this.getTag();

		// Each run of three spaces in the name becomes a line break, so "Red   Rose" shows on two
		// lines.
		mHolder.tvName.setText(item.name.toString().replaceAll("   ", "\n"));
		mHolder.tvPoint.setText(String.valueOf(item.minipoint));
		mHolder.tvPlusNum.setText("+" + String.valueOf(item.plusNum));

		// The group mark is hidden only when minipoint is 0.
		if (item.minipoint == 0)
			mHolder.viewGroupMark.setVisibility(View.GONE);
		else
			mHolder.viewGroupMark.setVisibility(View.VISIBLE);

		// selectable 3 hides both the plus count and the tick; for any other value isConfirmed
		// shows exactly one of them.
		if (item.selectable == 3) {
			mHolder.tvPlusNum.setVisibility(View.GONE);
			mHolder.ivConfirm.setVisibility(View.GONE);
		} else {
			if (item.isConfirmed == true) {
				mHolder.ivConfirm.setVisibility(View.VISIBLE);
				mHolder.tvPlusNum.setVisibility(View.GONE);
			} else {
				mHolder.tvPlusNum.setVisibility(View.VISIBLE);
				mHolder.ivConfirm.setVisibility(View.GONE);
			}
		}

		ImageLoader.getInstance().displayImage(item.imgUrl, mHolder.mAvatar,
				giftImageOptions);
	}
}
