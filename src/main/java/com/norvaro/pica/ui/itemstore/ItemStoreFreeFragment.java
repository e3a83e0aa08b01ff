/*
 * Shows a paged list of free sticker packs from a server, sorted by recent or popular. A LoadData
 * task posts the sort order, offset and page size, parses the XML reply into items, and hands them
 * one at a time to the list adapter. A second task fetches the total count, which is shown in the
 * header and also limits paging. Scrolling to the bottom asks for the next page while rows remain,
 * and a footer then shows a spinner, an end message or a retry button. The fields isLoading,
 * needReload and listGeneration make sure only one list load runs at a time and that rows arriving
 * for an abandoned order are dropped.
 */
package com.norvaro.pica.ui.itemstore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.norvaro.pica.util.XmlParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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

public class ItemStoreFreeFragment extends SherlockFragment{
	
	View fragmentView;
	/**
	 * Comes from the activity's inflater service and inflates both the footer and every list row,
	 * so it must be set before initUI runs.
	 */
	LayoutInflater mInflater;
	ImApp mApp;
	
	//load more
	ProgressBar mFooterProgress;
	TextView mFooterTxt;
	Button mFooterBtnRetry;
	View mListFootView;
	
	ListView mListView;
	ProgressBar mProgressLoading;
	
	//for free theme 
	ItemStoreFreeListViewAdapter mListViewAdapter;
	/**
	 * Server total of free stickers. It stays 0 until a count request succeeds, and while it is 0
	 * the scroll listener never pages past the first load.
	 */
	int stickerFreeAllCount = 0;
	/**
	 * Cleared in getAllCount and set from the count task's result. LoadData's onPostExecute reads
	 * it to decide whether to show the error footer.
	 */
	boolean countFailed = false;
	
	View mBtnRecent;
	View mBtnPopular;
	ImageView mBtnImgRecent;
	TextView mBtnTxtRecent;
	ImageView mBtnImgPopular;
	TextView mBtnTxtPopular;
	int listOrder = 0; //0: recent , 1: popular
	/**
	 * Goes up by one on each order switch. Each LoadData copies it when created and ignores its
	 * rows once the two values differ.
	 */
	int listGeneration = 0;
	
	//load data async task
	LoadData mLoadData;
	/**
	 * True from LoadData's onPreExecute until its onPostExecute. loadData checks it so two list
	 * requests never overlap.
	 */
	boolean isLoading = false;
	/**
	 * Set when loadData is called during a running load. The running task's onPostExecute then
	 * starts one more load, so several calls collapse into a single extra request.
	 */
	boolean needReload = false;
	/**
	 * Offset of the next page sent to the server. It is set to the adapter's row count before
	 * paging and reset to 0 on an order switch.
	 */
	int sOffset = 0;
	/**
	 * Page size sent as scount with each list request.
	 */
	int sCount = 20;
	
	//user's api key
	String api_key;
	
	//last sticker update time
	long currLastStickerTime;
	
	//allcount
	TextView mTxtAllCount;
	GetFreeStickerAllCount mGetStickerAllCount;
	
	//options for ImageLoader
    DisplayImageOptions options;
	
	/**
	 * Needs fragmentView and mInflater, so onCreateView must set both before calling it.
	 */
	void initUI(){
		mListView = (ListView)fragmentView.findViewById(R.id.item_store_free_listView);
		
		// The footer is added before setAdapter, which older Android versions require.
		mListFootView = mInflater.inflate(R.layout.general_listview_loadmore_footer, null, false);
		mListView.addFooterView(mListFootView);
		mFooterProgress = (ProgressBar)mListFootView.findViewById(R.id.footerProgressBar);
		mFooterBtnRetry = (Button)mListFootView.findViewById(R.id.btnRetry);
		mFooterTxt = (TextView)mListFootView.findViewById(R.id.footerTxtDesc);
		
		mFooterProgress.setVisibility(ProgressBar.GONE);
		mFooterTxt.setVisibility(TextView.GONE);
		mFooterBtnRetry.setVisibility(Button.GONE);
		
		mProgressLoading = (ProgressBar)fragmentView.findViewById(R.id.progressBar);
		
		// Read once here. If it is null, no count or list request is started.
		api_key = ImApp.getInstance().api_key;
		
		//for sticker all count
		View headerView = fragmentView.findViewById(R.id.layout_header);
		mBtnRecent = headerView.findViewById(R.id.btnRecent);
		mBtnPopular = headerView.findViewById(R.id.btnPopular);
		mBtnImgRecent = (ImageView)mBtnRecent.findViewById(R.id.imgBtnRecent);
		mBtnTxtRecent = (TextView)mBtnRecent.findViewById(R.id.txtBtnRecent);
		mBtnImgPopular = (ImageView)mBtnPopular.findViewById(R.id.imgBtnPopular);
		mBtnTxtPopular = (TextView)mBtnPopular.findViewById(R.id.txtBtnPopular);
		mTxtAllCount = (TextView)headerView.findViewById(R.id.txt_total_count);
		
		mListViewAdapter = new ItemStoreFreeListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		
		// init UIL options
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
		
		// Fetches the count again and reloads from the current sOffset, which still points at the
		// page whose load failed.
		mFooterBtnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAllCount();
				loadData();
			}
			
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try{
					// ListView positions include the footer. With no header, the footer's position
					// equals the data size, so getItem returns null there and the click is
					// ignored.
					if(mListViewAdapter.getItem(position) == null) return;
					// The chosen item is handed to the detail screen through a static field, set
					// before the activity starts.
					ItemStoreDetailActivity.item = (ItemStoreItem)mListViewAdapter.getItem(position);//get the item
					Intent intent = new Intent(ItemStoreFreeFragment.this.getActivity(), ItemStoreDetailActivity.class);
					getActivity().startActivity(intent);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer row. For example, with 20 rows plus the
				// footer, firstVisibleItem 12 and visibleItemCount 9 give 21, meaning the bottom
				// is reached; if the total is 45, sOffset becomes 20 and the next page is
				// requested.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(lastInScreen == totalItemCount){
					// onScroll fires many times while at the bottom. The isLoading check stops
					// repeat requests, and the total check stops paging once every row is loaded
					// or while the total is still unknown.
					if(!isLoading && mListViewAdapter.getCount() < stickerFreeAllCount){
						sOffset = mListViewAdapter.getCount();
						loadData();
					}
				}

			}
			
		});
		
		mBtnRecent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acts only when the order actually changes, so tapping the selected button does
				// nothing.
				if(listOrder != 0){
					listOrder = 0;
					listGeneration++;
					refreshBtn();
					// Switching order clears the rows and restarts at offset 0. If a load is
					// running, the request is only flagged and runs after it, and rows from the
					// old order that still arrive in between are dropped.
					mListViewAdapter.removeAllItem();
					sOffset = 0;
					mFooterProgress.setVisibility(ProgressBar.GONE);
					mFooterTxt.setVisibility(TextView.GONE);
					mProgressLoading.setVisibility(ProgressBar.VISIBLE);
					loadData();
				}
			}
		});
		
		mBtnPopular.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listOrder != 1){
					listOrder = 1;
					listGeneration++;
					refreshBtn();
					mListViewAdapter.removeAllItem();
					sOffset = 0;
					mFooterProgress.setVisibility(ProgressBar.GONE);
					mFooterTxt.setVisibility(TextView.GONE);
					mProgressLoading.setVisibility(ProgressBar.VISIBLE);
					loadData();
				}
			}
			
		});
		
		refreshBtn();
		
		//get last sticker time
		currLastStickerTime = mPref.getLong("item_store_sticker_last_time", 0);
			// The count request resets countFailed before the list request starts.
			mProgressLoading.setVisibility(ProgressBar.VISIBLE);
			if(api_key != null){
				getAllCount();
				loadData();
			}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        super.onCreateView(inflater, container, savedInstanceState);
        
        mApp = (ImApp)getActivity().getApplication();
		mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fragmentView = inflater.inflate(R.layout.item_store_free_fragment, container, false);
		// fragmentView and mInflater are assigned above because initUI reads both.
		initUI();
        return fragmentView;
    }
	
	@SuppressLint("NewApi")
	private void getAllCount(){
		countFailed = false;
		mGetStickerAllCount = new GetFreeStickerAllCount();
		// On API 11 and later, execute() runs tasks one after another, so the thread pool lets the
		// count request run alongside a LoadData task instead of waiting behind it.
		if(Build.VERSION.SDK_INT <= 10){
			mGetStickerAllCount.execute();
		}
		else{
			mGetStickerAllCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void loadData(){
		// The new LoadData uses listOrder and sOffset as they are when its doInBackground builds
		// the request.
		if(isLoading){
			needReload = true;
		}
		else{
			mLoadData = new LoadData();
			mLoadData.execute();
		}
	}
	
	/**
	 * Marks the active order's button with the check icon and selected text color, and the other
	 * with the unchecked icon and color.
	 */
	private void refreshBtn(){
		if(listOrder == 0){
			mBtnImgRecent.setImageResource(R.drawable.general_check_icon);
			mBtnImgPopular.setImageResource(R.drawable.general_uncheck_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
		}
		else{
			mBtnImgRecent.setImageResource(R.drawable.general_uncheck_icon);
			mBtnImgPopular.setImageResource(R.drawable.general_check_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Redraws every row, for example after a sticker's state changed elsewhere.
	 */
	public void refreshList(){
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Changes only the first row whose shortname matches category, and redraws the list even when
	 * nothing matched.
	 */
	public void updateState(String category,int state) throws Exception{
		for(int i=0;i<mListViewAdapter.getCount();i++){
			ItemStoreItem item = (ItemStoreItem)mListViewAdapter.getItem(i);
			if(item != null && item.shortname != null && item.shortname.equals(category)){
				item.state = state;
				break;
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Marks the first row with a matching shortname as bought, then redraws the list.
	 */
	public void stickerBought(String category) throws Exception{
		for(int i=0;i<mListViewAdapter.getCount();i++){
			ItemStoreItem item = (ItemStoreItem)mListViewAdapter.getItem(i);
			if(item != null && item.shortname != null && item.shortname.equals(category)){
				item.isBought = true;
				break;
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Holds rows in load order. addItem skips shortnames already present, so overlapping pages do
	 * not repeat rows.
	 */
	private class ItemStoreFreeListViewAdapter extends BaseAdapter{
		
		private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
		
		public ItemStoreFreeListViewAdapter(){
			
		}
		
		/**
		 * An existing row with a null shortname throws inside the try and is passed over, so it
		 * never blocks a new item.
		 */
		public void addItem(ItemStoreItem item){
			for(int i=0;i<mData.size();i++){
				try{
					ItemStoreItem tmpItem = mData.get(i);
					if(tmpItem.shortname.equals(item.shortname)){
						return;
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			mData.add(item);
		}
		
		public void removeAllItem(){
			mData.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the data, such as the footer's, return null instead of throwing.
			return mData != null && mData.size() > position ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
	        // Inflates a row and its ViewHolder only when there is no recycled view; otherwise the
	        // holder is read back from the tag.
	        if(convertView == null){
	        	convertView = mInflater.inflate(R.layout.item_store_emoticon_list_item_view, null, true);
	        	viewHolder = new ViewHolder();
	        	viewHolder.mImgThemeNew = (ImageView)convertView.findViewById(R.id.imgThemeNew);
	        	viewHolder.mImgTheme = (ImageView)convertView.findViewById(R.id.imgTheme);
	        	viewHolder.mTxtThemeName = (TextView)convertView.findViewById(R.id.txtThemeName);
	        	viewHolder.mTxtThemeOwner = (TextView)convertView.findViewById(R.id.txtThemeOwner);
	        	viewHolder.mTxtThemeState = (TextView)convertView.findViewById(R.id.txtThemeState);
	        	viewHolder.mImgThemePrice = (ImageView)convertView.findViewById(R.id.imgThemePriceIcon);
	        	viewHolder.mTxtThemePrice = (TextView)convertView.findViewById(R.id.txtThemePrice);
				convertView.setTag(viewHolder);  
	        }
	        else{
	        	viewHolder = (ViewHolder)convertView.getTag();
	        }
	        
	        ItemStoreItem item = (ItemStoreItem)getItem(position);
	        if(item != null){
	        	if(item.title != null){
	        		viewHolder.mTxtThemeName.setText(item.title);
				}
				else{
					viewHolder.mTxtThemeName.setText("");
				}
	        	
	        	if(item.ownername != null){
	        		viewHolder.mTxtThemeOwner.setText(item.ownername);
				}
				else{
					viewHolder.mTxtThemeOwner.setText("");
				}
	        	
	        	// Installed or downloading state takes precedence over price, so such a row shows
	        	// status text in place of a price.
	        	if(item.state == ItemStoreItem.STATE_DOWNLOADED || item.state == ItemStoreItem.STATE_DOWNLOADING){
	        		viewHolder.mImgThemePrice.setVisibility(ImageView.GONE);
					viewHolder.mTxtThemePrice.setVisibility(TextView.GONE);
	        		viewHolder.mTxtThemeState.setVisibility(TextView.VISIBLE);
	        		viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.item_store_list_item_installed_text_color));
	        		if(item.state == ItemStoreItem.STATE_DOWNLOADED){
	        			viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_installed));
	        		}
	        		else{
	        			viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_downloading));
	        		}
	        	}
	        	else{
	        		// A cost above 0 shows the price icon and number; otherwise the row shows the
	        		// "free" label.
	        		if(item.cost > 0){
	        			viewHolder.mTxtThemeState.setVisibility(TextView.GONE);
	        			viewHolder.mImgThemePrice.setVisibility(ImageView.VISIBLE);
						viewHolder.mTxtThemePrice.setVisibility(TextView.VISIBLE);
	        			viewHolder.mTxtThemePrice.setText(String.valueOf(item.cost));
	        		}
	        		else{
	        			viewHolder.mImgThemePrice.setVisibility(ImageView.GONE);
						viewHolder.mTxtThemePrice.setVisibility(TextView.GONE);
	        			viewHolder.mTxtThemeState.setVisibility(TextView.VISIBLE);
	        			viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.font_desc_color));
	        			viewHolder.mTxtThemeState.setText(getResources().getString(R.string.item_store_str_free));
	        		}
	        	}
	        	
	        	String uri = null;
	        	
	        	// The preview image is fetched by shortname. ImageLoader caches it in memory and
	        	// on disk using the options built in initUI.
	        	if(item.shortname != null){
					uri = GlobalConstrants.GET_STICKER_MAIN_IMAGE_URL + "?shortname=" + item.shortname;
				}
	        	
	        	if(uri != null){
	            	ImageLoader.getInstance().displayImage(uri, viewHolder.mImgTheme, options);
	        	}
	        	
	        	// With the default preference value of 0, any row with a positive startDate gets
	        	// the badge.
	        	if(item.startDate > currLastStickerTime)
	        		viewHolder.mImgThemeNew.setVisibility(ImageView.VISIBLE);
	        	else
	        		viewHolder.mImgThemeNew.setVisibility(ImageView.GONE);
	        }
			
			return convertView;
		}

		class ViewHolder{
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
	 * Fetches one page, builds items from its records, and publishes them one at a time to the UI
	 * thread.
	 */
	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void>{
		
		/**
		 * Runs when the task is created on the UI thread, so it records the generation that was
		 * current when the request was made.
		 */
		int generation = listGeneration;
		boolean failed = false;

		@Override
		protected void onPreExecute() {
			// This runs inside execute() before it returns, so a loadData call right after it
			// already sees isLoading as true.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = null;
			HttpPost httppost;
			HttpResponse response;
			HttpEntity r_entity;
			
			NodeList nl = null;
			
			try {
				httpclient = new DefaultHttpClient();
				httppost = new HttpPost(GlobalConstrants.GET_STICKER_LIST_URL);
				// Sends the API key, the sort order (0 recent, 1 popular), free=1, the offset and
				// the page size as a UTF-8 form body.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
				nameValuePairs.add(new BasicNameValuePair("orderby",String.valueOf(listOrder)));
				nameValuePairs.add(new BasicNameValuePair("free","1"));
				nameValuePairs.add(new BasicNameValuePair("soffset",String.valueOf(sOffset)));
				nameValuePairs.add(new BasicNameValuePair("scount",String.valueOf(sCount)));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		        response = httpclient.execute(httppost);
		        r_entity = response.getEntity();
				String xmlString = EntityUtils.toString(r_entity);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Entity references in the reply are not expanded while parsing.
				factory.setExpandEntityReferences(false);
				DocumentBuilder db = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlString));
				
				Document doc = db.parse(inStream);
				
				// Any failure above, from network or parsing, leaves nl null, so the task ends
				// with no rows and onPostExecute shows the retry footer.
				nl = doc.getElementsByTagName("record");
				
			} 
			catch (ClientProtocolException e) {
			} 
			catch (IOException e) {
			} 
			catch (Exception e) {
			}
			finally{
				if(httpclient != null && httpclient.getConnectionManager() != null)
					httpclient.getConnectionManager().shutdown();
			}
			
			// Only a request or parse failure counts as failed. A reply with no records is a
			// success that adds no rows.
			failed = nl == null;
			if(nl != null){
				try{
					Element element;
					for(int i=0;i<nl.getLength();i++){
						ItemStoreItem item = new ItemStoreItem();
						element = (Element)nl.item(i);
						
						//ID
						try{
							NodeList nodeList = element.getElementsByTagName("id");
							if(nodeList != null){
								item.id = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//key
						try{
							NodeList nodeList = element.getElementsByTagName("key");
							if(nodeList != null){
								item.key = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//name
						try{
							NodeList nodeList = element.getElementsByTagName("shortname");
							if(nodeList != null){
								item.shortname = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//title
						try{
							NodeList nodeList = element.getElementsByTagName("title");
							if(nodeList != null){
								item.title = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//cost
						try{
							NodeList nodeList = element.getElementsByTagName("cost");
							if(nodeList != null){
								// A value that is not a number leaves cost unchanged; cost decides
								// both the price display and the bought check.
								item.cost = Float.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//count
						try{
							// The record's scount element fills item.count. This is separate from
							// the scount page-size parameter sent in the request.
							NodeList nodeList = element.getElementsByTagName("scount");
							if(nodeList != null){
								item.count = Integer.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//ownername
						try{
							NodeList nodeList = element.getElementsByTagName("ownername");
							if(nodeList != null){
								item.ownername = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						//starDate
						try{
							NodeList nodeList = element.getElementsByTagName("start_date");
							if(nodeList != null){
								// Parsed as a long and compared with currLastStickerTime in
								// getView to decide the "new" badge.
								item.startDate = Long.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
							}
						}
						catch(Exception e){
							e.printStackTrace();
						}
						
						// An installed sticker is marked downloaded. Otherwise it is marked
						// downloading only if the app holds a download handler for its shortname.
						if(Imps.IsStickerInstalled(getActivity().getContentResolver(), item.shortname)){
							item.state = ItemStoreItem.STATE_DOWNLOADED;
						}
						else{
							if(item.shortname != null && mApp.containDownloadStickerPackageHandler(item.shortname)){
								item.state = ItemStoreItem.STATE_DOWNLOADING;
							}
						}
						
						//check if bought
						if(item.cost > 0){
							// Only paid stickers are checked, one call per item. A result of 1
							// marks the item as bought.
							int result = ImApp.getInstance().isStickerBought(api_key, item.id);
							if(result == 1){
								item.isBought = true;
							}
						}
						// Each item goes to onProgressUpdate as soon as it is built, so rows
						// appear while the rest of the page is still being parsed.
						publishProgress(item);
					}
				}
				catch(Exception e){
					// An exception here ends the loop, and rows already published stay in the
					// list.
					DebugConfig.error(TAG, "LoadData/XML Parsing Exception=", e);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(ItemStoreItem... values) {
			super.onProgressUpdate(values);
			try{
				// Rows from a load started before an order switch are dropped, because the switch
				// already cleared the list.
				if(generation != listGeneration) return;
				// The full-screen spinner is hidden once the first row arrives.
				mProgressLoading.setVisibility(ProgressBar.GONE);
				mListViewAdapter.addItem(values[0]);
				mListViewAdapter.notifyDataSetChanged();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressLoading.setVisibility(ProgressBar.GONE);
			isLoading = false;
			// A request was queued during this load, so it is started now and the footer is left
			// for that load to set.
			if(needReload){
				needReload = false;
				loadData();
			}
			else{
				try{
					if(!getActivity().isFinishing()){
						// Shows the error footer if the list load failed, the last count request
						// failed, or the network is down.
						if(!failed && !countFailed && mApp.isNetworkAvailableAndConnected()){
							mFooterTxt.setText(getString(R.string.general_list_footer_txt_end));
							// For example, with a total of 45 and 45 rows, the end text shows;
							// with 40 rows, the footer spinner shows and scrolling to it loads
							// more.
							if(mListViewAdapter.getCount() >= stickerFreeAllCount){
								mFooterProgress.setVisibility(ProgressBar.GONE);
								mFooterTxt.setVisibility(TextView.VISIBLE);
							}
							else{
								mFooterProgress.setVisibility(ProgressBar.VISIBLE);
								mFooterTxt.setVisibility(TextView.GONE);
							}
							mFooterBtnRetry.setVisibility(Button.GONE);
						}
						else{
							mFooterProgress.setVisibility(ProgressBar.GONE);
							mFooterTxt.setText(getString(R.string.network_error));
							mFooterTxt.setVisibility(TextView.VISIBLE);
							mFooterBtnRetry.setVisibility(Button.VISIBLE);
						}
						mListViewAdapter.notifyDataSetChanged();
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}
	
	private class GetFreeStickerAllCount extends AsyncTask<Void, Void, Void>{
		/**
		 * Starts as failed and becomes false only when the reply has code Y and a numeric
		 * allcount.
		 */
		boolean mFailed = true;
		 
		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpclient = null;
			HttpPost httppost;
			HttpResponse response;
			HttpEntity r_entity;
			
			try {
				httpclient = new DefaultHttpClient();
				
				httppost = new HttpPost(GlobalConstrants.GET_STICKER_ALL_COUNT_URL);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);  
		        nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
		        nameValuePairs.add(new BasicNameValuePair("free", "1"));
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		        response = httpclient.execute(httppost);
		        r_entity = response.getEntity();
				String xmlString = EntityUtils.toString(r_entity);
				Map<String,String> result = XmlParser.parseXmlToMap(xmlString);
				if(result != null){
					try{
						// A missing code entry throws here and is caught, leaving mFailed true.
						if(result.get("code").equals("Y")){
							String allcount = result.get("allcount");
							// Set on the worker thread. The UI reads it in onScroll and in the
							// footer checks.
							stickerFreeAllCount = Integer.valueOf(allcount);
							mFailed = false;
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				
			} 
			catch (ClientProtocolException e) {
			} 
			catch (IOException e) {
			} 
			catch (Exception e) {
			}
			finally{
				if(httpclient != null && httpclient.getConnectionManager() != null)
					httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try{
				// Passed on so the next LoadData onPostExecute can show the error footer.
				countFailed = mFailed;
				if(!getActivity().isFinishing()){
					// Shown even after a failure, and then it is the previous value, or 0 if no
					// count ever arrived.
					mTxtAllCount.setText(String.valueOf(stickerFreeAllCount));
					// While a list load is running, its onPostExecute decides the footer, so this
					// task leaves it alone.
					if (mFailed && !isLoading) {
						mFooterProgress.setVisibility(View.GONE);
						mFooterTxt.setText(getString(R.string.network_error));
						mFooterTxt.setVisibility(View.VISIBLE);
						mFooterBtnRetry.setVisibility(View.VISIBLE);
					}
					// If a list load ended before the count arrived with no error, it saw a total
					// of 0 and showed the end text. Once the count says more rows exist, this
					// switches the footer back to the spinner so scrolling can load more pages.
					if (!isLoading && mFooterBtnRetry.getVisibility() == View.GONE
							&& mListViewAdapter.getCount() < stickerFreeAllCount) {
						mFooterProgress.setVisibility(View.VISIBLE);
						mFooterTxt.setVisibility(View.GONE);
						mListViewAdapter.notifyDataSetChanged();
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		 
	}
	
	/**
	 * Log tag used by DebugConfig.error when parsing fails in LoadData.
	 */
	private final static String TAG = "ItemStoreFreeFragment";
 
}
