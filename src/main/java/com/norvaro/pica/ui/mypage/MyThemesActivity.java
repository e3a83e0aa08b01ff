/*
 * Shows a scrolling list of theme rows, each with a title, an owner, either an install or download
 * state or a price or free label, and a main image fetched by URL. onCreate builds the shared
 * image display options, attaches a private BaseAdapter to the list, then fills it with ten sample
 * entries of cost 0 and refreshes once. The adapter reads the activity's inflater and options
 * fields, so both are set in onCreate before the list first lays out its rows. The home button in
 * the action bar closes the screen.
 */
package com.norvaro.pica.ui.mypage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class MyThemesActivity extends BaseActivity implements OnClickListener {
    ListView lvHistory;
    int nHistoryType = 0; 
    LayoutInflater mInflater;
    ListViewAdapter mListViewAdapter;
    /**
     * Shared by every row's image load, so it is built once in onCreate rather than per row.
     */
    DisplayImageOptions options;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.my_themes_activity);
     
        actionbar.setHomeButtonEnabled(true);   
        actionbar.setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getString(R.string.str_my_themes));
        // Null placeholders leave the view blank while loading, on failure and for an empty URI;
        // resetViewBeforeLoading clears a recycled row's old picture before the new load, and
        // RGB_565 decodes at two bytes per pixel instead of four.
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
        lvHistory = (ListView) findViewById(R.id.listView);
        // getView inflates every new row through this field, so it must be assigned before the
        // list asks for views.
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListViewAdapter = new ListViewAdapter();
        
        lvHistory.setAdapter(mListViewAdapter);
        
        // Sample rows: each has cost 0 and no shortname set here, so getView shows the free label
        // unless the state is downloaded or downloading, and it builds no image URL.
        for( int i = 0; i < 10; i++){
            ItemStoreItem item = new ItemStoreItem();
            item.cost = 0;
            item.ownername = "tawar";
            item.title = "my sticker";
            mListViewAdapter.addItem(item);
        }
        // addItem never notifies, so this one call after the loop redraws the list for all ten
        // additions.
        mListViewAdapter.notifyDataSetChanged();
        
    }

    
    @Override
    public void onClick(View v) {
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item id, home included, still goes on to the base class
        // handling.
        switch(item.getItemId()) {
        case android.R.id.home:
            finish();            
            break;
        default:
            break;
        }
       
        return super.onOptionsItemSelected(item);
    }
    /**
     * Holds the rows in mData in insertion order and binds them into recycled row views through a
     * ViewHolder.
     */
    private class ListViewAdapter extends BaseAdapter { 
        private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
        public ListViewAdapter() {
             
        }
        
        /**
         * Skips the add when an existing entry has an equal shortname; if an existing entry's
         * shortname is null, equals throws, the catch logs it and the scan moves on, so that entry
         * never blocks the add.
         */
        public void addItem(final ItemStoreItem item) {
        	for (int i=0; i<mData.size(); i++) {
        		try {
        			ItemStoreItem tmpItem = mData.get(i);
            		if (tmpItem.shortname.equals(item.shortname)) {
            			return;
            		}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
            mData.add(item);
        }
        
        /**
         * Unlike addItem this notifies by itself, so the list empties at once.
         */
        public void removeAllItem(){
        	mData.clear();
        	notifyDataSetChanged();
        }
 
        @Override
        public int getCount() {
            return (mData == null)? 0:mData.size();
        }
 
        @Override
        public Object getItem(int position) {
            // A position past the end, such as 10 with ten rows, yields null, and getView then
            // leaves the row's views unchanged.
            return (mData != null && mData.size() > position)? mData.get(position):null;
        }
 
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever rows are added or removed.
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and looks up child views only for a new row; a recycled row reuses the
            // holder stored in its tag, which is why every branch below sets both visibility and
            // text.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_store_theme_list_item_view, null, true);
                viewHolder = new ViewHolder();
                viewHolder.mImgThemeNew = (ImageView)convertView.findViewById(R.id.imgThemeNew);
                viewHolder.mImgTheme = (ImageView)convertView.findViewById(R.id.imgTheme);
                viewHolder.mTxtThemeName = (TextView)convertView.findViewById(R.id.txtThemeName);
                viewHolder.mTxtThemeDesc = (TextView)convertView.findViewById(R.id.txtThemeOwner);
                viewHolder.mTxtThemeState = (TextView)convertView.findViewById(R.id.txtThemeState);
                viewHolder.mImgThemePrice = (ImageView)convertView.findViewById(R.id.imgThemePriceIcon);
                viewHolder.mTxtThemePrice = (TextView)convertView.findViewById(R.id.txtThemePrice);
                // The new badge is hidden once at inflation and no later path shows it, so
                // recycled rows keep it hidden.
                viewHolder.mImgThemeNew.setVisibility(View.GONE);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            
            ItemStoreItem item = (ItemStoreItem)getItem(position);
            if (item != null) {
            	//set item title
            	if (item.title != null) {
            		viewHolder.mTxtThemeName.setText(item.title);
            	} else {
            		viewHolder.mTxtThemeName.setText("");
            	}
            	//set item owner
            	if (item.ownername != null) {
            		viewHolder.mTxtThemeDesc.setText(item.ownername);
            	} else {
            		viewHolder.mTxtThemeDesc.setText("");
            	}	            	
            	// if item is installed or downloading, show its state
            	if (item.state == ItemStoreItem.STATE_DOWNLOADED || item.state == ItemStoreItem.STATE_DOWNLOADING) {
            		viewHolder.mImgThemePrice.setVisibility(View.GONE);
		    		viewHolder.mTxtThemePrice.setVisibility(View.GONE);
		    		viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);		    		
		    		// Installed and downloading rows share the state label and its color; only the
		    		// text differs.
		    		viewHolder.mTxtThemeState.setTextColor(getResources().getColor(R.color.item_store_list_item_installed_text_color));
            		if (item.state == ItemStoreItem.STATE_DOWNLOADED)
            			viewHolder.mTxtThemeState.setText(MyThemesActivity.this.getString(R.string.item_store_str_installed));
            		else 
            			viewHolder.mTxtThemeState.setText(MyThemesActivity.this.getString(R.string.item_store_str_downloading));
	            } else {		    		
		    		// if item has a cost, show the price; otherwise show it as free
		            if (item.cost > 0) {		            	
		            	viewHolder.mTxtThemeState.setVisibility(View.GONE);
		            	viewHolder.mImgThemePrice.setVisibility(View.VISIBLE);
		            	viewHolder.mTxtThemePrice.setVisibility(View.VISIBLE);	            	  	
		                // The price is the raw number, so cost 300 shows "300" next to the price
		                // icon.
		                viewHolder.mTxtThemePrice.setText(String.valueOf(item.cost));
		            } else {
		            	viewHolder.mImgThemePrice.setVisibility(View.GONE);
		            	viewHolder.mTxtThemePrice.setVisibility(View.GONE);
		            	viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);
		            	viewHolder.mTxtThemeState.setTextColor(getResources().getColor(R.color.font_desc_color));
		            	viewHolder.mTxtThemeState.setText(getResources().getString(R.string.item_store_str_free));
		            } 
		    	}
            	
                // load item's main image
                
                String url_image_part = null;
                if (item.shortname != null) {
                	// For shortname "abc" the URL is the base constant followed by
                	// "?shortname=abc&model=a".
                	url_image_part = GlobalConstrants.GET_THEME_MAIN_IMAGE_URL + "?shortname=" + item.shortname + "&model=a";
                }
                
                // With no URL no load starts and the image view is not touched for this row.
                if (url_image_part != null) {
                	ImageLoader.getInstance().displayImage(url_image_part, viewHolder.mImgTheme, 
                			options);
                }
            }                
            
            return convertView;
        }
 
        /**
         * Caches the row's child views so getView does not repeat findViewById on every bind.
         */
        class ViewHolder {
        	ImageView mImgThemeNew;        	
        	ImageView mImgTheme;
        	TextView mTxtThemeName;
        	TextView mTxtThemeDesc;        	
        	TextView mTxtThemeState;
        	ImageView mImgThemePrice;
        	TextView mTxtThemePrice;
        }
    }

}
