/*
 * Pages the contents of one store item on the detail screen. Sticker items are split into grids of
 * nine and other items into grids of two theme preview images. setItem has to come before the
 * pager asks for pages, since getCount and instantiateItem both read the item. Tapping a sticker
 * loads its full image into one shared popup. A shortname starting with "gif-" goes through
 * StickerGifBackgroundLoader; any other goes through the image loader. The popup is then shown
 * near the tapped cell.
 */
package com.norvaro.pica.ui.itemstore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.norvaro.pica.util.StickerGifBackgroundLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class DetailPagerAdapter extends PagerAdapter {
 
	Context mContext;
	LayoutInflater inflater;

	DisplayImageOptions options;
	
	/**
	 * Page sizes: 9 sticker cells or 2 theme images per page, used both to slice pages and to
	 * count them.
	 */
	final int stickerNumPerPage = 9;
	final int themeNumPerPage = 2;
	
	/**
	 * One popup with its image and progress views, built once in the constructor and reused for
	 * every sticker tap on every page.
	 */
	PopupWindow mPopWindow = null;
	View mPopView = null;
	ImageView mEmoticonDetailView;
	ProgressBar mPopProgressBar;
	
	ItemStoreItem item;
	
	public DetailPagerAdapter(Context context)
	{
	
		mContext=context;
		inflater = (LayoutInflater) mContext.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE); 
		
		//////////////////////////////////////////////////////
		//
		// create popwindow
		//
		
		mPopView = inflater.inflate(R.layout.chat_room_emoticon_popup_view, null);
		mEmoticonDetailView = (ImageView) mPopView.findViewById(R.id.imgView);
		mPopProgressBar = (ProgressBar) mPopView.findViewById(R.id.progressBar);
		mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// PopupWindow only reacts to outside touches when it has a background drawable, so this
		// empty one plus setOutsideTouchable lets a tap outside close the preview.
		mPopWindow.setBackgroundDrawable(new BitmapDrawable());		
		mPopWindow.setOutsideTouchable(true);
		
		
		  options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(null)		// resource or drawable
			.showImageOnFail(null)	// resource or drawable
			.showImageOnLoading(null) // resource or drawable
			.resetViewBeforeLoading(true)	// default = false
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)      // default = Bitmap.Config.ARGB_8888
			.considerExifParams(true)        // default = false
			.build();
		  
		  
		//
		//
		//////////////////////////////////////////////////////
		  
	}
		
	
	/**
	 * Only stores the item, without notifying; the pager picks it up the next time it asks for the
	 * count.
	 */
	public void setItem(ItemStoreItem _item)
	{
		item = _item;
		
	}
	
	 		    
	@Override
	public Object instantiateItem(View collection, int position) {

		GridView grid = null;
		
		if (item.type == ItemStoreItem.TYPE_STICKER)
		{
			grid = (GridView) inflater.inflate(R.layout.item_store_detail_sticker_grid_view, null);
			
			
			DetailStickerGridAdapter mGridAdapter = new DetailStickerGridAdapter(mContext);
			grid.setAdapter(mGridAdapter);	
		    
		    // Declared final so the click listener can add it to a grid position to get the item
		    // index.
		    final int start = position * stickerNumPerPage;
		    int end = (position+1) * stickerNumPerPage;
		    // The last sticker page is clamped to item.count. With 20 stickers, page 2 spans 18 to
		    // 20, which is two cells.
		    if (item!= null && end > item.count)
		    {
		    	end =  item.count; 
		    }
		    
		    mGridAdapter.setPosition(item, start, end);
		    
		   
		    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {	 
		        	
		        	String url = null;
		        	// Request numbers are one-based. The second cell on page 1 is index 10 and is
		        	// requested as number 11.
		        	int curIndex = start + position;
        	
		        	
		        	// GIF stickers drive the popup's progress bar through the listener: it is
		        	// shown on start and hidden on completion, failure or cancel. Plain stickers
		        	// use the image loader with no progress updates.
		        	if (item.shortname.startsWith("gif-"))
					{
						StickerGifBackgroundLoader.getInstance().loadGif(mEmoticonDetailView, null, item.shortname, String.valueOf(curIndex + 1), 0, 0, new ImageLoadingListener ()		{

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {		
								
								mPopProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {							
								
								mPopProgressBar.setVisibility(View.GONE);
								
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								
								mPopProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {		
								
								mPopProgressBar.setVisibility(View.VISIBLE);
							}
							
						});						
							
					}
		        	else
		        	{
		        	        		
	        		
		        		try {
		        			
		        			// For shortname "cat1" and index 0 this gives STICKER_DOWNLOAD_URL
		        			// followed by "cat=cat1&no=1".
		        			url = GlobalConstrants.STICKER_DOWNLOAD_URL +"cat="+item.shortname+"&no="+String.valueOf(curIndex + 1);
					
		        		} catch (Exception e) {
							e.printStackTrace();
						}
		    		
		        		if (url != null)
		        		{	        			
		        			ImageLoader.getInstance().displayImage(url, mEmoticonDetailView, options);
		        		}	
		        	}
		        	
		    		
		    		try {
		    			
		    			// An open popup is dismissed first so it can be shown again at the newly
		    			// tapped cell.
		    			if (mPopWindow.isShowing())
		    			{		    				
		    				mPopWindow.dismiss();
		    			}		
		    	
		    			// The 20 and 215 values pass through GlobalFunc.getpixels and are then
		    			// negated. As a result, showAsDropDown moves the popup left of and above
		    			// the tapped cell's bottom-left corner instead of below it.
		    			int diffX = (int) GlobalFunc.getpixels(mContext, 20);
		    			int diffY = (int) GlobalFunc.getpixels(mContext, 215);
		    			
		    			mPopWindow.showAsDropDown(view, -diffX , -diffY);
		    			
					} catch (Exception e) {
						
						e.printStackTrace();
					}
		        	
		        }	       
		    });   
			
		}
		else
		{
			grid = (GridView) inflater.inflate(R.layout.item_store_detail_theme_grid_view, null);
			
			DetailThemeGridAdapter mGridAdapter = new DetailThemeGridAdapter(mContext);
			grid.setAdapter(mGridAdapter);	
		    
		    // A theme page names the images at start and end minus 1. With 3 images, page 1 gives
		    // start 2 and end 4, which is clamped to 3, so both names are image_names[2].
		    // DetailThemeGridAdapter then drops the duplicate and shows one cell.
		    int start = position * themeNumPerPage;
		    int end = (position+1) * themeNumPerPage;
		    if (item!= null && end > item.count)
		    {
		    	end =  item.count; 
		    }
		    
		    try {
				// An exception such as an index outside image_names is printed. setData is then
				// never called, so that page's grid has a count of 0.
				mGridAdapter.setData(item, item.image_names[start], item.image_names[end-1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    
		  
		    
		    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view,
		                int position, long id) {	 
		        	
		        	
		        	
		        }	       
		    });   
				
		}
		
		
		
		((ViewPager) collection).addView(grid);
	 
		// The grid is the page key, compared by identity in isViewFromObject.
		return grid;
	}
	
	
		    
    @Override
    public int getCount() {
    	
    	int count = 0;
    	
    	if (item == null)
    	{
    		count = 0;
    	}
    	else
    	{
    		// Ceiling division by the page size for the item's type: 20 stickers give 2 + 1 = 3
    		// pages, and 4 theme images give 2.
    		if (item.type == ItemStoreItem.TYPE_STICKER)
    		{
    		
	    		int dadaCount = item.count;
	    		
	    		if (dadaCount % stickerNumPerPage == 0)
	    		{
	    			count = dadaCount / stickerNumPerPage;
	    		}
	    		else
	    		{
	    			count = (dadaCount / stickerNumPerPage) + 1;
	    		}
    		}
    		else
    		{
    			int dadaCount = item.count;
	    		
	    		if (dadaCount % themeNumPerPage == 0)
	    		{
	    			count = dadaCount / themeNumPerPage;
	    		}
	    		else
	    		{
	    			count = (dadaCount / themeNumPerPage) + 1;
	    		}
    		}
    	}
    	
    	
        return count;
    }
    
    @Override
    
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
 
    @Override
    public CharSequence getPageTitle(int position) {        
       return null;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
       ((ViewPager) container).removeView((ViewGroup) object);
    }
 
    @Override
    public Parcelable saveState() {
       return null;
    }
 
    @Override
    public void startUpdate(ViewGroup container) {
    }
 
    @Override
    public void finishUpdate(ViewGroup container) {
    }
}
