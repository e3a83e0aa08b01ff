/*
 * Shows one message bubble of a plus friend chat. onFinishInflate creates a ViewHolder whose
 * fields look up the child views and stores it as the tag. bindMessage then fills it with the
 * text, the sent time and, for linked messages, a thumbnail loaded through the image loader. The
 * image options are static and shared by every instance.
 */
package com.norvaro.pica.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.util.sticker.SmileyParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlusFriendMessageView extends RelativeLayout {
	
	/**
	 * Shared by all instances; the time is printed in the short time style of the default locale.
	 */
	private static final DateFormat MESSAGE_TIME_FORMAT = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	private static final DateFormat MESSAGE_DATE_FORMAT = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
	
	/**
	 * Built by the first inflated view and reused afterwards.
	 */
	private static DisplayImageOptions options = null;
	
	private Context mContext;

	public PlusFriendMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SmileyParser.init(context);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mHolder = (ViewHolder) getTag();
		if (mHolder == null) {
			mHolder = new ViewHolder();
			setTag(mHolder);
		}
		// resetViewBeforeLoading clears a recycled thumbnail before the new one loads. RGB_565
		// takes half the memory per pixel of ARGB_8888. Images are cached in memory and on disk
		// and fade in over 200 ms.
		if(options == null){
			options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(null)
			.showImageOnFail(null)
			.resetViewBeforeLoading(true)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(200))
			.build();
		}
	}
	
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void bindMessage(String message, long time, boolean isLinked, String thumbnailUri) {
		mHolder = (ViewHolder) getTag();
		mHolder.mTxtMessage.setText(message);
		mHolder.mTxtDate.setText(MESSAGE_TIME_FORMAT.format(new Date(time)));
		
		// Both branches set the background, the media visibility and the text colour, so a
		// recycled view never keeps the other message style.
		if (isLinked) {
			// Notice link message display
			if (Build.VERSION.SDK_INT >= 16)
				mHolder.mLayoutBody.setBackground(mContext.getResources().getDrawable(R.drawable.chat_bar_plus_friend_link));
			else
				mHolder.mLayoutBody.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_bar_plus_friend_link));
			mHolder.mLayoutMedia.setVisibility(View.VISIBLE);
			mHolder.mTxtMessage.setTextColor(mContext.getResources().getColor(R.color.white));
			
			ImageLoader.getInstance().displayImage(thumbnailUri, mHolder.mImgThumbnail, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					switch (failReason.getType()) {
					case IO_ERROR:
						break;
					case DECODING_ERROR:
						break;
					case NETWORK_DENIED:
					case OUT_OF_MEMORY:
					case UNKNOWN:
						break;
					}
				}
				@Override
				public void onLoadingComplete(String imageUri, 
						View view, Bitmap loadedImage) {
				}
			});
		} else {
			// Notice normal text message display
			if (Build.VERSION.SDK_INT >= 16)
				mHolder.mLayoutBody.setBackground(mContext.getResources().getDrawable(R.drawable.chat_bar_plus_friend_text));
			else
				mHolder.mLayoutBody.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.chat_bar_plus_friend_text));
			mHolder.mLayoutMedia.setVisibility(View.GONE);
			mHolder.mTxtMessage.setTextColor(mContext.getResources().getColor(R.color.font_text_color));
		}
		mHolder.mLayoutClickingArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}
	
	/**
	 * The field initializers call the outer view's findViewById when the holder is created. It
	 * must therefore be built only after the children are inflated, as onFinishInflate does; built
	 * earlier, every field would be null.
	 */
	class ViewHolder {
		View mLayoutBody = findViewById(R.id.layoutBody);
		CircularImageView mImgProfile = (CircularImageView) findViewById(R.id.imgProfileImage);
		
		TextView mTxtMessage = (TextView) findViewById(R.id.txtMessageText);
		TextView mTxtDate = (TextView) findViewById(R.id.txtMessageDate);
		ImageView mImgClock = (ImageView) findViewById(R.id.imgClock);

		View mLayoutClickingArea = findViewById(R.id.layoutClickingArea);
		View mLayoutMedia = findViewById(R.id.layoutMedia);
		ImageView mImgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
	}
	
	private ViewHolder mHolder = null;
}
