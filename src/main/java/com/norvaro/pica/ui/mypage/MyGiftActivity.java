/*
 * Shows a gift screen with received and sent tabs above a list of numbered, dated entries. The
 * tabs only swap which label has the white background and which has the grey one. The list adapter
 * holds ChipItem entries and renders each one as a row number, a long-style date and a count. The
 * adapter starts empty, and the notifyDataSetChanged call in onCreate draws whatever it holds.
 */
package com.norvaro.pica.ui.mypage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.ui.BaseActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyGiftActivity extends BaseActivity {
    
    LayoutInflater mInflater;
    
    ListView lvHistory;
    ListViewAdapter mListViewAdapter;
    
    TextView tvReceivedGifts;
    TextView tvSentGifts;
        
    int nHistoryType = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.my_gifts_activity);

    	actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		this.setActionBarTitle(getString(R.string.str_my_gifts));
		
		tvReceivedGifts = (TextView) findViewById(R.id.tvReceivedGifts);
		tvSentGifts = (TextView) findViewById(R.id.tvSentGifts);
		
		// Selecting a tab turns its own label white and the other label grey; both handlers change
		// only colours, never the list.
		tvReceivedGifts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tvReceivedGifts.setBackgroundColor(MyGiftActivity.this.getResources().getColor(R.color.white));
				tvSentGifts.setBackgroundColor(MyGiftActivity.this.getResources().getColor(R.color.item_store_bg_color_grey));
			}
		});
		
		tvSentGifts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tvReceivedGifts.setBackgroundColor(MyGiftActivity.this.getResources().getColor(R.color.item_store_bg_color_grey));
				tvSentGifts.setBackgroundColor(MyGiftActivity.this.getResources().getColor(R.color.white));
			}
		});
		
		lvHistory = (ListView) findViewById(R.id.listView);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mListViewAdapter = new ListViewAdapter();
		
		lvHistory.setAdapter(mListViewAdapter);
		
		mListViewAdapter.notifyDataSetChanged();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				this.finish();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * chipDate is taken as milliseconds since the epoch, as given to new Date in getView; chipNum
     * is shown as plain text.
     */
    private class ChipItem{
    	long chipDate = 0;
    	int chipNum = 0;
    	
    	public ChipItem(){
    	}
    }
    
    private class ListViewAdapter extends BaseAdapter {
    	
    	/**
    	 * The long date style follows the device locale and is created once per adapter; it is
    	 * used only from getView on the UI thread.
    	 */
    	private final DateFormat MESSAGE_DATE_FORMAT = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);

		private List<ChipItem> mData = new ArrayList<ChipItem>();
		
    	public ListViewAdapter() {
    		
		}
    	
    	/**
    	 * No duplicate check and no notify, so a caller must call notifyDataSetChanged before
    	 * added entries appear.
    	 */
    	public void addItem(ChipItem item) {
			mData.add(item);
		}
    	
    	public void removeAllItem() {
    		mData.clear();
    		this.notifyDataSetChanged();
    	}
    	
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null rather than throwing for positions at or past the end, and getView then
			// returns the row unchanged.
			return mData != null && mData.size() > position ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tvUnique;
	    	TextView tvDate;
	    	TextView tvNumber;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.chip_history_item_view, null, true);
				viewHolder = new ViewHolder();
	        
				viewHolder.tvUnique = (TextView) convertView.findViewById(R.id.tvUnique);
				viewHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ChipItem item = (ChipItem) getItem(position);
			
			if (item == null)
				return convertView;
			
			// Row numbers are one-based: position 0 shows 1, and position 4 shows 5.
			viewHolder.tvUnique.setText(String.valueOf(position + 1));
			viewHolder.tvDate.setText(MESSAGE_DATE_FORMAT.format(new Date(item.chipDate)));
			viewHolder.tvNumber.setText(String.valueOf(item.chipNum));
			
			return convertView;
	    }
    }
}
