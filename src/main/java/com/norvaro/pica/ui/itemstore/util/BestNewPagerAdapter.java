/*
 * Pages a flat list of store entries three at a time. Each page is a grid with its own
 * BestGridAdapter, which receives a subList view of up to three consecutive entries. getCount
 * rounds the entry count up to whole pages, so the last page may hold one or two entries. Tapping
 * a cell passes that entry to the detail screen through a static field and then starts it. addItem
 * appends without notifying, while removeAll clears and notifies.
 */
package com.norvaro.pica.ui.itemstore.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norvaro.pica.R;
import com.norvaro.pica.ui.itemstore.ItemStoreDetailActivity;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;

import java.util.ArrayList;
import java.util.List;

public class BestNewPagerAdapter extends PagerAdapter {
 
	Context mContext;
	LayoutInflater inflater;

	/**
	 * Entries in paging order: page p covers indexes 3p to 3p+2.
	 */
	List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
	
	public BestNewPagerAdapter(Context context)
	{
	
		mContext=context;
		inflater = (LayoutInflater) mContext.getSystemService
		      (Context.LAYOUT_INFLATER_SERVICE);   

	}
		
	
	public void addItem(ItemStoreItem _item)
	{
		mData.add(_item);
	}
	
	public List<ItemStoreItem> getData()
	{
		return mData;
	}
	
	public void removeAll()
	{
		mData.clear();
		
		notifyDataSetChanged();
	}
	
	
	@Override
	public Object instantiateItem(View collection, int position) {

		
		
		
		// A new grid and adapter are built each time a page is instantiated; nothing is shared
		// between pages.
		GridView grid = (GridView) inflater.inflate(R.layout.item_store_best_grid_view, null);
		
		final BestGridAdapter mBestGridAdapter = new BestGridAdapter(mContext);
	    grid.setAdapter(mBestGridAdapter);	
	    
	    
	    
	    
	    //set data
	    
		
	    
	    int start = position * 3;
	    int end = (position+1) * 3;
	    // Clamped so the last page stops at the list end. With 7 entries, page 2 gives start 6 and
	    // end 9, which is clamped to 7, leaving one entry.
	    if (end > mData.size()) end =  mData.size(); 
	    
	    // subList is a view backed by mData, not a copy.
	    List<ItemStoreItem> mSubList = mData.subList(start, end);
	    
	    mBestGridAdapter.setData(mSubList);
	       
	  
	    
	    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {	            
	        	
	        	// The position here is the index within this page's sublist. The entry is placed
	        	// in a static field of the detail activity before startActivity, so it is in place
	        	// when that screen opens.
	        	ItemStoreDetailActivity.item = (ItemStoreItem) mBestGridAdapter.getItem(position);
				
				Intent i = new Intent(mContext , ItemStoreDetailActivity.class);
			
				mContext.startActivity(i);		
				
	        	
	        }	       
	    });   
	     	  
	   
	 
		
		((ViewPager) collection).addView(grid);
	 
		// The grid itself serves as the page key, which isViewFromObject compares by identity.
		return grid;
	}
	
	

    
    @Override
    
    public int getCount() {
    	
    	int count = 0;
    	
    	if (mData == null)
    	{
    		count = 0;
    	}
    	else
    	{
    		int dadaCount = mData.size();
    		
    		// Ceiling division by 3: 7 entries give 2 + 1 = 3 pages, and 6 give exactly 2.
    		if (dadaCount % 3 == 0)
    		{
    			count = dadaCount / 3;
    		}
    		else
    		{
    			count = (dadaCount / 3) + 1;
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
