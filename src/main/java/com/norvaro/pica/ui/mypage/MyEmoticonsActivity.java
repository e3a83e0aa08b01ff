/*
 * Shows the stickers the signed-in user owns as a list. onCreate sets up the list, an
 * image-loading profile and a click handler, registers for notification 60001, then starts
 * LoadData. LoadData posts the API key to the sticker-list endpoint on a background thread, parses
 * each "record" element of the XML reply into an ItemStoreItem, and hands the items one by one to
 * the UI thread. There ListViewAdapter keeps them, skipping repeated short names. A later 60001
 * notification carrying a short name marks the matching item bought, so the adapter's list and its
 * ItemStoreItem objects are shared by the loader, the notification handler and the row views.
 */
package com.norvaro.pica.ui.mypage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.itemstore.ItemStoreDetailActivity;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MyEmoticonsActivity extends BaseActivity implements
        View.OnClickListener, NotificationCenter.NotificationCenterDelegate {
    
    LayoutInflater mInflater;
    
    ListView lvHistory;
    ListViewAdapter mListViewAdapter;
    
    ProgressBar mProgressBar;
    
    int nHistoryType = 0;
    
    LoadData mLoadData;
    
    /**
     * Read once in onCreate before the loader starts; sent as the apikey form field and reused for
     * each item's bought check.
     */
    String strApiKey;

    /**
     * Image profile for the row thumbnails: no placeholder images, caching in memory and on disk,
     * exact scaling and RGB_565 bitmaps, which take two bytes per pixel.
     */
    DisplayImageOptions options;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.my_emoticons_activity);

    	actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		this.setActionBarTitle(getString(R.string.str_my_items));
		
		// Prepare DisplayImageOptions for ListView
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
    	// End - Prepare DisplayImageOptions for ListView
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		lvHistory = (ListView) findViewById(R.id.listView);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The adapter starts empty; rows appear only after LoadData has added items and notified
		// the list.
		mListViewAdapter = new ListViewAdapter();
		
		lvHistory.setAdapter(mListViewAdapter);
		
		// Must be read before LoadData runs, because doInBackground reads strApiKey and never
		// reads ImApp again.
		strApiKey = ImApp.getInstance().api_key;
		
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				try {
					// Hands the tapped item to the detail screen through a static field, so the
					// field must be set before startActivity; getItem returns null past the end,
					// and any failure is only logged.
					ItemStoreDetailActivity.item = (ItemStoreItem)mListViewAdapter.getItem(arg2);
					Intent mainIntent = new Intent(MyEmoticonsActivity.this, ItemStoreDetailActivity.class);
					MyEmoticonsActivity.this.startActivity(mainIntent);
                
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
		// Registered before loading starts so a 60001 notification reaches
		// didReceivedNotification; onDestroy removes the same id.
		NotificationCenter.getInstance().addObserver(this, 60001);

		
		mLoadData = new LoadData();
		// One load per creation: onPreExecute shows the progress bar, the fetch runs in the
		// background, and onPostExecute hides the bar.
		mLoadData.execute();	
    }
    
    @Override
    protected void onDestroy() {
    	// Pairs with the addObserver in onCreate, so the center stops calling back into this
    	// activity once it is destroyed.
    	NotificationCenter.getInstance().removeObserver(this, 60001);

    	super.onDestroy();
    } 
    
    @Override
    public void onClick(View v) 
    {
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
				// Home finishes the screen, and the item is still passed on to the superclass
				// afterwards.
				this.finish();
			}
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Linear scan for the first item whose short name equals partId; only that item is flagged,
	 * items with a null short name are skipped, and a partId matching nothing changes no item. The
	 * list is invalidated in every case so all rows are rebuilt.
	 */
	public void stickerBought(String partId) throws Exception {
		ItemStoreItem item;

		for(int i=0; i<mListViewAdapter.getCount(); i++)
		{
			item = (ItemStoreItem) mListViewAdapter.getItem(i);
			if(item != null && item.shortname != null)
			{
				if (item.shortname.equals(partId))
				{
					item.isBought = true;
					break;
				}
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	@Override
	public void didReceivedNotification(int id, Object... args) {
		if (id == 60001)
		{
			try {
				// args[0] must be the short name as a String; a missing argument or another type
				// throws, and the exception is only logged.
				this.stickerBought((String)args[0]);
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
    
	/**
	 * Holds the loaded items in arrival order and builds a row for each; it is changed only from
	 * UI-thread callbacks.
	 */
	private class ListViewAdapter extends BaseAdapter
    {
		private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
		
    	public ListViewAdapter() {
    		
		}
    	
    	/**
    	 * Keeps the first item per short name: adding a second item with short name abc returns
    	 * early and the list keeps the earlier one.
    	 */
    	public void addItem(ItemStoreItem item) {
    		
    		//don't duplicate item with same short name
    		for(int i=0; i<mData.size(); i++)
    		{
    			try
    			{
    				ItemStoreItem tmpItem = mData.get(i);
    				// If a stored item has a null short name this throws, the exception is logged
    				// and the scan moves on; a new item with a null short name never equals a
    				// stored non-null one, so it is added.
    				if(tmpItem.shortname.equals(item.shortname))
    				{
    					return;
    				}
    			}
    			catch (Exception ex)
    			{
    				ex.printStackTrace();
    			}
    		}
    		
			// Notify at once so the list view's count always matches the adapter's.
			mData.add(item);
			this.notifyDataSetChanged();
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
			// Returns null rather than throwing for positions at or past the end; the click
			// handler and stickerBought depend on this bound.
			return mData != null && mData.size() > position ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
	    public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder viewHolder;
			
			if (convertView == null) {
				// Rows are recycled, and the inflated view keeps its ViewHolder as its tag, so
				// later calls skip the findViewById lookups.
				convertView = mInflater.inflate(R.layout.item_store_emoticon_list_item_view, null, true);
				viewHolder = new ViewHolder();
	        
				viewHolder.mImgThemeNew = (ImageView) convertView.findViewById(R.id.imgThemeNew);
				viewHolder.mImgTheme = (ImageView) convertView.findViewById(R.id.imgTheme);
				viewHolder.mTxtThemeName = (TextView) convertView.findViewById(R.id.txtThemeName);
				viewHolder.mTxtThemeOwner = (TextView) convertView.findViewById(R.id.txtThemeOwner);
				viewHolder.mTxtThemeState = (TextView) convertView.findViewById(R.id.txtThemeState);
				viewHolder.mImgThemePrice = (ImageView) convertView.findViewById(R.id.imgThemePriceIcon);
				viewHolder.mTxtThemePrice = (TextView) convertView.findViewById(R.id.txtThemePrice);
				
				// The badge is hidden once at inflation, and nothing below shows it again, so
				// recycled rows keep it hidden.
				viewHolder.mImgThemeNew.setVisibility(View.GONE);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			ItemStoreItem item = (ItemStoreItem) getItem(position);
			
			if (item == null)
				return convertView;
			
			// Name and owner are always overwritten, with empty text for null, so a recycled row
			// never shows the previous item's values.
			if(item.title != null)
			{
				viewHolder.mTxtThemeName.setText(item.title);
			}
			else
			{
				viewHolder.mTxtThemeName.setText("");
			}
			
			if (item.ownername != null)
			{
				viewHolder.mTxtThemeOwner.setText(item.ownername);
			}
			else
			{
				viewHolder.mTxtThemeOwner.setText("");
			}
			
			// if downloaded or downloading
			if(item.state == ItemStoreItem.STATE_DOWNLOADED || item.state == ItemStoreItem.STATE_DOWNLOADING){
				// Both branches hide the price views and show the state label; only the colour and
				// the text differ: installed or downloading, versus download available.
				viewHolder.mImgThemePrice.setVisibility(View.GONE);
				viewHolder.mTxtThemePrice.setVisibility(View.GONE);
				viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);
				viewHolder.mTxtThemeState.setTextColor(MyEmoticonsActivity.this.getResources().getColor(R.color.item_store_list_item_installed_text_color));
				if(item.state == ItemStoreItem.STATE_DOWNLOADED){
				viewHolder.mTxtThemeState.setText(MyEmoticonsActivity.this.getString(R.string.item_store_str_installed));
				}
				else{
					viewHolder.mTxtThemeState.setText(MyEmoticonsActivity.this.getString(R.string.item_store_str_downloading));
				}
			}
			// if not downloaded
			else{
				viewHolder.mImgThemePrice.setVisibility(View.GONE);
				viewHolder.mTxtThemePrice.setVisibility(View.GONE);
				viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);
				viewHolder.mTxtThemeState.setTextColor(MyEmoticonsActivity.this.getResources().getColor(R.color.font_desc_color));
				viewHolder.mTxtThemeState.setText(MyEmoticonsActivity.this.getResources().getString(R.string.str_download_available));
			}
			
			String imageuri = null;
			if (item.shortname != null)
			{
				// Example: short name abc gives GET_STICKER_MAIN_IMAGE_URL followed by
				// ?shortname=abc.
				imageuri = GlobalConstrants.GET_STICKER_MAIN_IMAGE_URL + "?shortname=" + item.shortname;
			}
			
			if (imageuri != null)
			{
				// resetViewBeforeLoading in options clears the recycled image before the new one
				// arrives; cached copies are reused from memory or disk.
				ImageLoader.getInstance().displayImage(imageuri, viewHolder.mImgTheme, options);
			}
			else
			{
				ImageLoader.getInstance().cancelDisplayTask(viewHolder.mImgTheme);
				viewHolder.mImgTheme.setImageDrawable(null);
			}
			
			return convertView;
	    }

		class ViewHolder {
	    	ImageView mImgTheme;
	    	ImageView mImgThemeNew;
	    	TextView mTxtThemeName;
	    	TextView mTxtThemeOwner;
	    	TextView mTxtThemeState;
	    	ImageView mImgThemePrice;
	    	TextView mTxtThemePrice;
	    }
    }

    /**
     * No input, one parsed item per progress value, no result. onPreExecute, onProgressUpdate and
     * onPostExecute run on the UI thread; doInBackground does the request, the parsing and the
     * state lookups.
     */
    private class LoadData extends AsyncTask<Void, ItemStoreItem, Void>
    {

    	@Override
		protected void onPreExecute() {
    		mProgressBar.setVisibility(View.VISIBLE);
		}
    	
		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = null;
			String url = GlobalConstrants.GET_MY_STICKER_LIST;

			String result=null;
			
			NodeList nl = null;

			try {
				
			    // A new client for each run; the finally block shuts it down whether the request
			    // succeeds or fails.
			    httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(url);
			    
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    nameValuePairs.add(new BasicNameValuePair("apikey", strApiKey));

			    // The body is a UTF-8 form with a single apikey field.
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity entity = response.getEntity();
			    result = EntityUtils.toString(entity);
			    
			    DocumentBuilderFactory  dbFactory = DocumentBuilderFactory.newInstance();
			    // refuse DOCTYPE declarations so no external entities get resolved
			    try {
			    	dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			    } catch (ParserConfigurationException e) {
			    	// Reached only when the parser rejects that feature; entity references are
			    	// then left unexpanded instead.
			    	dbFactory.setExpandEntityReferences(false);
			    }
			    DocumentBuilder db = dbFactory.newDocumentBuilder();
			    InputSource inStream = new InputSource();
			    inStream.setCharacterStream(new StringReader(result));
			    Document doc = db.parse(inStream);
			    // getElementsByTagName searches the whole tree, so record elements at any depth
			    // become items in document order.
			    nl = doc.getElementsByTagName("record"); 
			    
			    
			} catch (ClientProtocolException e) {
			
			} catch (IOException e) {
			
			} catch (Exception e) {
			
			}
			finally
			{
				// Every failure above is swallowed, so nl stays null and no items are published;
				// onPostExecute still hides the progress bar, leaving an empty list.
				if(httpclient != null && httpclient.getConnectionManager() != null)
				{
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			if(nl != null)
			{
				try
				{
					int length = nl.getLength();

					for (int i =0; i < length; i++) {
						ItemStoreItem item = new ItemStoreItem();
						Element el = (Element)nl.item(i); 
	
						try
						{
							// Each field is read in its own try. A missing tag makes item(0) null,
							// and the exception leaves only that field at its default while the
							// others are still read; with several matches in the record, the first
							// one is used.
							NodeList el_id = el.getElementsByTagName("id");
		                    if (el_id != null )
		                    	item.id = el_id.item(0).getFirstChild().getNodeValue().trim();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
							NodeList el_key = el.getElementsByTagName("key");
		                    if (el_key != null )
		                    	item.key = el_key.item(0).getFirstChild().getNodeValue().trim();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
	                        NodeList el_shortname = el.getElementsByTagName("shortname");
		                    if (el_shortname != null )
		                    	item.shortname = el_shortname.item(0).getFirstChild().getNodeValue().trim();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
	                        NodeList el_title = el.getElementsByTagName("title");
		                    if (el_title != null )
		                    	item.title = el_title.item(0).getFirstChild().getNodeValue().trim();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
		                    NodeList el_cost = el.getElementsByTagName("cost");
		                    if (el_cost != null )
		                    	item.cost = Float.valueOf(el_cost.item(0).getFirstChild().getNodeValue().trim());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
		                    NodeList el_scount = el.getElementsByTagName("scount");
		                    if (el_scount != null )
		                    	item.count = Integer.valueOf(el_scount.item(0).getFirstChild().getNodeValue().trim());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
	                        NodeList el_ownername = el.getElementsByTagName("ownername");
		                    if (el_ownername != null )
		                    	item.ownername = el_ownername.item(0).getFirstChild().getNodeValue().trim();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						
						try
						{
	                        NodeList el_start_date = el.getElementsByTagName("start_date");
		                    if (el_start_date != null )
		                    	item.startDate = Long.valueOf(el_start_date.item(0).getFirstChild().getNodeValue().trim());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

						// Installed wins over downloading: the download handler is checked only
						// when the sticker is not installed and the short name is non-null;
						// otherwise state keeps its default.
						if(Imps.IsStickerInstalled(getContentResolver(), item.shortname)){
							item.state = ItemStoreItem.STATE_DOWNLOADED;
						}
						else if(item.shortname != null)
						{	
							if(mApp.containDownloadStickerPackageHandler(item.shortname))
							{
								item.state = ItemStoreItem.STATE_DOWNLOADING;
							}
						}
	
						if(item.cost > 0){

							// Runs only for items whose cost was parsed above zero, here on the
							// background thread; a result of 1 is the only one that sets isBought.
							int isBought = ImApp.getInstance().isStickerBought(strApiKey, item.id);
							if(isBought == 1){
								item.isBought = true;
							}
						}
						
						// Each item goes to the UI thread as soon as it is built, so the adapter's
						// list is changed only on the UI thread.
						publishProgress(item);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		    return null;
		}
    
		@Override
		protected void onProgressUpdate(ItemStoreItem... values) {
			super.onProgressUpdate(values);
			
			try{
				// Only values[0] is read, because publishProgress is called with one item each
				// time.
				mListViewAdapter.addItem(values[0]);
		    }
		    catch (Exception e)
			{
                e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressBar.setVisibility(View.GONE);
			// A final refresh after all items have been added.
			mListViewAdapter.notifyDataSetChanged();
		}
    }
    
}
