/*
 * Shows a selectable list of countries built from the country_code string array, each with a flag
 * image, name and dialling code, and returns the picked entry to the caller. onCreate parses every
 * array entry into a CountryItem, hands the list to MyAdapter, and wires the ListView. A click
 * packs the code, name and flag resource id into a result Intent with RESULT_OK and finishes. The
 * "need_what" extra only changes how rows are styled.
 */
package com.norvaro.pica.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;

import java.util.ArrayList;
import java.util.List;

public class CountryListActivity extends BaseActivity{
	/**
	 * The adapter is created with the field so onCreate can fill it and the click listener can
	 * read items back; its constructor ignores the context.
	 */
	MyAdapter adapter = new MyAdapter(CountryListActivity.this);
	/**
	 * Stays null when no "need_what" extra is given; getView then styles rows with the code
	 * visible.
	 */
	String strNeedWhat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countrycodeflag);
		Intent i = getIntent();
		if (i != null){
			strNeedWhat = i.getStringExtra("need_what");
		}

		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.title_region));
		// Each entry is expected as name, code in parentheses, one separator character, then a
		// flag suffix, e.g. "Xland(+12) xl".
		String[] strCode = getResources().getStringArray(R.array.country_code);
		int len = strCode.length;
		List<CountryItem> list = new ArrayList<CountryItem>();
		for (int j = 0; j < len ; j++){
			int pos = strCode[j].indexOf("(");
			int endPos = strCode[j].indexOf(")");
			// endPos now points one past ')', so the code is taken from pos+1 to endPos-1 and the
			// flag suffix starts at endPos+1.
			endPos += 1;
			try{
				CountryItem item = new CountryItem();
				item.countryName = strCode[j].substring(0, pos);
				item.code = strCode[j].substring(pos+1, endPos-1);
				// For "Xland(+12) xl" this gives name "Xland", code "+12" and looks up drawable
				// "flag_xl"; getIdentifier returns 0 when no such drawable exists.
				item.flag = getResources().getIdentifier("flag_" + strCode[j].substring(endPos+1, strCode[j].length()), "drawable", getPackageName());
				list.add(item);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		adapter.setItems(list);
		
		ListView listView = (ListView)findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.line_color)));
	    listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CountryItem item = (CountryItem)adapter.getItem(position);
				Intent i = new Intent();
				String strcode = item.code;
				// Keeps the code from its first '+' onward, so a code like "xx +12" is returned as
				// "+12".
				int nPlushPos = strcode.indexOf('+', 0);
				strcode = strcode.substring(nPlushPos);
				i.putExtra("country_code", strcode);
				i.putExtra("region", item.countryName);
				// The flag resource id is sent as a String, so the receiver must parse it back to
				// an int.
				i.putExtra("flag_id", String.valueOf(item.flag));
				setResult(RESULT_OK, i);
				finish();
			}
			
		});
	}
	
	/**
	 * Cached row views, stored as the row's tag so findViewById runs once per inflated row.
	 */
	class ViewHolder{
		ImageView mImgFlag;
		TextView mTxtCountryName;
		TextView mTxtCountryCode;
	}
	
	private class MyAdapter extends BaseAdapter{
		
		List<CountryItem> mData = new ArrayList<CountryItem>();
		public MyAdapter(Context context){
			
		}
		
		public void setItems(List<CountryItem> list){
			// Replaces the list reference without calling notifyDataSetChanged, so it is only
			// called before the adapter is attached.
			mData = list;
		}
		@Override
		public int getCount() {
			return mData==null?0:mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData==null?null:mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if(null == convertView){
				convertView = v = getLayoutInflater().inflate(R.layout.listview_flagcode,
		                parent, false);
			}
			// A recycled row already carries its holder; only a freshly inflated one has no tag.
			ViewHolder vh = (ViewHolder)v.getTag();
			if(null == vh){
				vh = new ViewHolder();
	        	vh.mImgFlag = (ImageView)v.findViewById(R.id.flag);
	        	vh.mTxtCountryName = (TextView)v.findViewById(R.id.country);
	        	vh.mTxtCountryCode = (TextView)v.findViewById(R.id.code);
	        	// Styling is applied once per holder; this holds because strNeedWhat does not
	        	// change after onCreate. In "country" mode the code column is hidden.
	        	if(strNeedWhat != null){
	        		if(strNeedWhat.equals("country")){
	        			vh.mTxtCountryCode.setVisibility(View.GONE);
	        			mApp.setMyTypeFace(vh.mTxtCountryName);
	        			mApp.setMyTypeFace(vh.mTxtCountryCode);
	        		}else{
	        			mApp.setMyTypeFace(vh.mTxtCountryName);
	        		}
	        	}else{
	        		mApp.setMyTypeFace(vh.mTxtCountryName);
	        	}
	        	v.setTag(vh);
			}
        	CountryItem item = (CountryItem)getItem(position);
        	vh.mImgFlag.setImageDrawable(getResources().getDrawable(item.flag));
        	vh.mTxtCountryName.setText(item.countryName);
        	vh.mTxtCountryCode.setText(item.code);
			
			return v;
		}
		
	}
	
	private class CountryItem{
		public String countryName;
		public String code;
		public int flag;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
      	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
    		// Home finishes the activity but still falls through to the superclass handler.
    		finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
