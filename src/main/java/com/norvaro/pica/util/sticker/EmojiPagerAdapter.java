/*
 * Pages one sticker category into grids of eight, each page a GridView backed by an
 * EmojiGridAdapter for that slice. Tapping a cell loads the sticker into one shared popup, through
 * StickerGifBackgroundLoader when the category name starts with "gif-" and through Universal Image
 * Loader as a PNG otherwise. Tapping the popup sends a message of the form "(sti_" + category +
 * "_" + number + ")" through the hosting ChatRoomActivity, so the context must be that activity.
 * setEmoji only swaps the field; pages already built keep the category they captured.
 */
package com.norvaro.pica.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.util.StickerGifBackgroundLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class EmojiPagerAdapter extends PagerAdapter {

	/**
	 * Cells per page; both getCount and instantiateItem derive page bounds from it.
	 */
	private final int numPerPage = 8;
	Emoji emoji;
	LayoutInflater inflater;
	Context mContext;
	EditText mEditable;
	DisplayImageOptions options;
	PopupWindow mPopWindow = null;
	View mPopView = null;
	ImageView mEmoticonDetailView;
	ProgressBar mPopProgressBar;
	int nTouchState;
	
	public EmojiPagerAdapter(Context context,EditText editable, Emoji emoji) {
		mPopView = null;
		mPopWindow = null;
		
		mContext = context;
		mEditable = editable;
		inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.emoji = emoji;
		mPopView = inflater.inflate(R.layout.chat_room_emoticon_popup_view, null);
		mEmoticonDetailView = (ImageView)mPopView.findViewById(R.id.imgView);
		mPopProgressBar = (ProgressBar)mPopView.findViewById(R.id.progressBar);
				
		// One popup and detail view are shared by every page, so only one preview can show at a
		// time.
		mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so the outside-touchable popup can be dismissed by touches
		// outside it.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopWindow.setOutsideTouchable(true);
		
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(null)
		.showImageOnFail(null)
		.showImageOnLoading(null)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		

	}

	public void setEmoji(Emoji emoji) {
		this.emoji = emoji;
	}
	
	@Override
	public Object instantiateItem(View collection, int position) {
		GridView imagegrid = null; 
		
		if(emoji != null) {
			int last = 0;
			// Page 2 covers stickers 16 to 24; with scount 20, last is clamped to 20, leaving 4
			// cells.
			final int start = position * numPerPage;
			last = (position + 1) * numPerPage;
			if(emoji != null && last > emoji.scount) {
				last = emoji.scount;
			}
		
			EmojiGridAdapter adapter = new EmojiGridAdapter(mContext, this.emoji, start, last);
	 		imagegrid = (GridView)inflater.inflate(R.layout.emojigrid,null);
	 		imagegrid.setAdapter(adapter);
	 		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						final int pos, long arg3) {
					
					// Sticker numbers count from 1, so pos 0 on page 2 is sticker 17; the same
					// number is used for the preview and the sent message.
					if(emoji.category.startsWith("gif-")) {
						StickerGifBackgroundLoader.getInstance().loadGif(mEmoticonDetailView, null, emoji.category, String.valueOf(start+pos+1), 0, 0, new ImageLoadingListener() {
								
							@Override
							public void onLoadingStarted(String arg0, View arg1) {
								mPopProgressBar.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
								mPopProgressBar.setVisibility(View.GONE);
							}
							
							@Override
							public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
								mPopProgressBar.setVisibility(View.GONE);
							}
							
							@Override
							public void onLoadingCancelled(String arg0, View arg1) {
								mPopProgressBar.setVisibility(View.GONE);
							}
						});
					} else {
						String uri = null;
						try {
							uri = GlobalConstrants.STICKER_DIR_PATH_IL + emoji.category + "/" + String.valueOf(start+pos+1) + ".png";
						} catch(Exception e) {
							e.printStackTrace();
						}
						if(uri != null) {
							ImageLoader.getInstance().displayImage(uri, mEmoticonDetailView, options);
						}
					}
					
					try {
						// Dismissing first lets the shared popup reopen at the new anchor when
						// another cell is tapped while it shows.
						if(mPopWindow.isShowing()) {
							mPopWindow.dismiss();
						}
						
						// The first cell anchors the popup to the grid itself, every other cell to
						// the tapped view, with offsets converted by getpixels.
						if(pos == 0) {
							int yOffset = (int) GlobalFunc.getpixels(mContext, 310);
							mPopWindow.showAsDropDown(arg0, 5,-yOffset);
							
						} else {
							int xOffset = (int) GlobalFunc.getpixels(mContext, 30);
							int yOffset = (int) GlobalFunc.getpixels(mContext, 215);
							mPopWindow.showAsDropDown(arg1, -xOffset, -yOffset);
						}
				
						// The listener is replaced on each tap so that it sends the number of the
						// cell tapped last.
						mPopView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									if(emoji != null) {
										((ChatRoomActivity)mContext).sendMessage("(sti_" + emoji.category + "_" + String.valueOf(start + pos + 1) + ")");
									}
									mPopWindow.dismiss();
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
	 		});
	 		
	 		imagegrid.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the event to the grid, so item clicks still fire.
					return false;
				}
			});
	 		
	 		((ViewPager) collection).addView(imagegrid);
		}

		// Returns null and adds no view when no category is set; getCount is 0 then.
		return imagegrid;

	}
	
	@Override
	public int getCount() {
		// getCount is scount divided by 8, rounded up: 20 stickers give 3 pages, 16 give 2.
		if(emoji == null) {
			return 0;
		} 
		
		int scount = emoji.scount;
		
		if(scount % numPerPage == 0) {
			return scount / numPerPage;
		} else {
			return scount / numPerPage + 1;
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return null;
	}

	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the grid itself as the page key, so identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	/**
	 * Removes the grid that instantiateItem added, which is also the key object passed in.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ViewGroup) object);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
