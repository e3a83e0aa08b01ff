/*
 * Shows a paged, sortable list of sticker packages fetched from a remote store. initUI builds the
 * list with a load-more footer and two sort buttons, then starts two background tasks:
 * GetStickerAllCount posts to the count endpoint to learn the total, and LoadData posts order,
 * offset and page size to the list endpoint, parses each "record" element into an ItemStoreItem
 * and hands the rows to the adapter one at a time. Scrolling to the bottom advances sOffset and
 * loads the next page until the adapter holds stickerAllCount rows. The shared fields isLoading,
 * needReload and listGeneration keep page loads one at a time and drop rows from a list a sort
 * change has discarded, while the footer state combines both tasks' failure flags; updateState and
 * stickerBought patch a single row by shortname.
 */
package com.norvaro.pica.ui.itemstore;

import android.annotation.TargetApi;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ItemStoreEmoticonFragment extends SherlockFragment {
	View fragmentView;
	ImApp mApp;
	LayoutInflater mInflater;
	ListView mListView;
	ItemStoreStickerListViewAdapter mListViewAdapter;
	View mListFootView;
	ProgressBar mFooterProgress;
	TextView mFooterTxt;
	Button mFooterBtnRetry;
	View mBtnRecent,mBtnPopular;
	ImageView mBtnImgRecent,mBtnImgPopular;
	TextView mBtnTxtRecent,mBtnTxtPopular;
	ProgressBar mProgressLoading;
	TextView mTxtAllCount;
	LoadData mLoadData;
	GetStickerAllCount mGetStickerAllCount;
	
	String api_key;
	/**
	 * Total reported by the server. It stays 0 until the count task succeeds, and no further page
	 * is requested by scrolling while the adapter already holds this many rows, so nothing pages
	 * in while it is 0.
	 */
	int stickerAllCount = 0;
	/**
	 * Copied from the count task in its onPostExecute; LoadData's onPostExecute shows the error
	 * footer when this is set, even if the page itself loaded.
	 */
	boolean countFailed = false;
	/**
	 * 0 means recent and 1 means popular, matching refreshBtn and the two buttons; sent as the
	 * "orderby" parameter.
	 */
	int listOrder = 0;
	/**
	 * Bumped on every sort change. Each LoadData snapshots it when constructed and ignores its own
	 * rows once the value has moved on.
	 */
	int listGeneration = 0;
	/**
	 * True from LoadData.onPreExecute until its onPostExecute; while set, loadData only records
	 * needReload so one extra load runs afterwards.
	 */
	boolean isLoading = false;
	boolean needReload = false;
	DisplayImageOptions options;
	/**
	 * Paging window: before each next page sOffset is set to the adapter size, e.g. after 20 rows
	 * the request sends soffset=20 and scount=20.
	 */
	int sOffset = 0;
	int sCount = 20;
	
	/**
	 * Read from preferences; rows whose startDate is greater than this show the "new" marker.
	 */
	long currLastStickerTime;
	
	/**
	 * Needs fragmentView and mInflater already set, as onCreateView does. After wiring views and
	 * listeners it starts the first count and page load only when api_key is present; otherwise
	 * the full-screen spinner stays visible.
	 */
	void initUI() {
		mListView = (ListView)fragmentView.findViewById(R.id.item_store_sticker_listView);
		mListFootView = mInflater.inflate(R.layout.general_listview_loadmore_footer, null, false);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(mListFootView);
		mFooterProgress = (ProgressBar)mListFootView.findViewById(R.id.footerProgressBar);
		mFooterTxt = (TextView)mListFootView.findViewById(R.id.footerTxtDesc);
		mFooterBtnRetry = (Button)mListFootView.findViewById(R.id.btnRetry);
		mFooterProgress.setVisibility(View.GONE);
		mFooterTxt.setVisibility(View.GONE);
		mFooterBtnRetry.setVisibility(View.GONE);
		mProgressLoading = (ProgressBar)fragmentView.findViewById(R.id.progressBar);
		View headerView = fragmentView.findViewById(R.id.layout_header);
		mBtnRecent = headerView.findViewById(R.id.btnRecent);
		mBtnPopular = headerView.findViewById(R.id.btnPopular);
		mBtnImgRecent = (ImageView)mBtnRecent.findViewById(R.id.imgBtnRecent);
		mBtnTxtRecent = (TextView)mBtnRecent.findViewById(R.id.txtBtnRecent);
		mBtnImgPopular = (ImageView)mBtnPopular.findViewById(R.id.imgBtnPopular);
		mBtnTxtPopular = (TextView)mBtnPopular.findViewById(R.id.txtBtnPopular);
		mTxtAllCount = (TextView)headerView.findViewById(R.id.txt_total_count);
		mListViewAdapter = new ItemStoreStickerListViewAdapter();
		mListView.setAdapter(mListViewAdapter);
		
		// No placeholder images; the view is reset before loading so a recycled row does not
		// briefly show the previous sticker, and RGB_565 uses two bytes per pixel instead of four.
		options =  new DisplayImageOptions.Builder()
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
		
		// Both the count and the page fetch are rerun because the error footer can come from
		// either; sOffset is unchanged, so the same page is requested again.
		mFooterBtnRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				getAllCount();
				loadData();
			}
		});
		
		// The detail screen receives the item through a static field, not the intent. The footer's
		// position equals the row count, so getItem returns null there and a footer tap does
		// nothing.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try{
					ItemStoreItem clicked = (ItemStoreItem)mListViewAdapter.getItem(arg2);
					if (clicked == null)
						return;
					ItemStoreDetailActivity.item = clicked;
					Intent intent = new Intent(getActivity(), ItemStoreDetailActivity.class);
					getActivity().startActivity(intent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view,int scrollState) {
				
			}
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
		          // The bottom is reached when the last visible index meets totalItemCount, which
		          // includes the footer. Example: 20 rows plus footer give 21; with rows 14 to 20
		          // visible, 14 + 7 = 21, so sOffset becomes 20 and the next page loads.
		          int lastInScreen = firstVisibleItem + visibleItemCount;
		          if((lastInScreen == totalItemCount) && !isLoading && (mListViewAdapter.getCount() < stickerAllCount))
				   {
					   //Load more,it is the next page
					   sOffset = mListViewAdapter.getCount();
					   loadData();
				   }
			}
		});
		
		// Acts only when the order really changes. Bumping listGeneration makes rows still
		// arriving from the old order get dropped; if a load is running, loadData just sets
		// needReload, and the rerun reads the new listOrder and sOffset.
		mBtnRecent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listOrder != 0) {
					listOrder = 0;
					listGeneration++;
					refreshBtn();
					mListViewAdapter.removeAllItem();
					sOffset = 0;
					mFooterProgress.setVisibility(View.GONE);
					mFooterTxt.setVisibility(View.GONE);
					mProgressLoading.setVisibility(View.VISIBLE);
					loadData();
				}
			}
		});
		
		mBtnPopular.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listOrder != 1) {
					listOrder = 1;
					listGeneration++;
					refreshBtn();
					mListViewAdapter.removeAllItem();
					sOffset = 0;
					mFooterProgress.setVisibility(View.GONE);
					mFooterTxt.setVisibility(View.GONE);
					mProgressLoading.setVisibility(View.VISIBLE);
					loadData();
				}
			}
		});
		
		refreshBtn();
		
		// The key must exist before any request, since both tasks send it as "apikey".
		api_key = ImApp.getInstance().api_key;
		currLastStickerTime = mPref.getLong("item_store_sticker_last_time", 0);
		
		mProgressLoading.setVisibility(View.VISIBLE);
		if (api_key != null) {
			getAllCount();
			loadData();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mApp = (ImApp)getActivity().getApplication();
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fragmentView = inflater.inflate(R.layout.item_store_emoticon_fragment, container,false);
		initUI();
		return fragmentView;
	}
	
	/**
	 * On versions above Gingerbread_MR1 the count task goes to the thread pool so it can run
	 * alongside LoadData, which uses plain execute(). countFailed is cleared first so a stale
	 * failure does not affect the next footer decision.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void getAllCount() {
		countFailed = false;
		mGetStickerAllCount = new GetStickerAllCount();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			mGetStickerAllCount.execute();
		else
			mGetStickerAllCount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * mFailed starts true and is cleared only when the response parses to a map whose "code" is
	 * "Y" and whose "allcount" is an integer.
	 */
	private class GetStickerAllCount extends AsyncTask<Void,Void,Void> {
		boolean mFailed = true;
		@Override
		protected void onPreExecute()
		{
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			HttpClient httpclient = null;
			try{		
				 httpclient = new DefaultHttpClient();
			 	 
				 HttpPost httppost;
				 httppost= new HttpPost(GlobalConstrants.GET_STICKER_ALL_COUNT_URL);
			 
			  // Add data 
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			  nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
			  nameValuePairs.add(new BasicNameValuePair("free", "0"));
			  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			   HttpResponse response = httpclient.execute(httppost);
			   
			   /* get the xml string response */
			   HttpEntity r_entity = response.getEntity();
			   String xmlString = EntityUtils.toString(r_entity);
			   Map<String,String> result = XmlParser.parseXmlToMap(xmlString);
			   if (result != null) {
				   // A missing "code" or non-numeric "allcount" throws here and is caught, leaving
				   // mFailed true and stickerAllCount unchanged.
				   try {
					   if (result.get("code").equals("Y")) {
						   String allCount = result.get("allcount");
						   stickerAllCount = Integer.valueOf(allCount);
						   mFailed = false;
					   }
				   }catch(Exception e) {
					   e.printStackTrace();
				   }
			   }
	     }catch (ClientProtocolException e) {
	     } catch (IOException e) {
	     } catch(Exception e) {
	     }finally{
	    	 // Shutting down the connection manager in finally releases the connection whether the
	    	 // request succeeded or threw.
	    	 if (httpclient != null && httpclient.getConnectionManager() != null) {
	    		 httpclient.getConnectionManager().shutdown();
	    	 }
	     }
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			try {
				// The total is shown even on failure, then as the previous value (initially 0).
				// The error footer is shown here only when no page load is running; otherwise
				// LoadData's onPostExecute decides, using countFailed.
				countFailed = mFailed;
				if (!getActivity().isFinishing()) {
					mTxtAllCount.setText(String.valueOf(stickerAllCount));
					if (mFailed && !isLoading) {
						mFooterProgress.setVisibility(View.GONE);
						mFooterTxt.setText(getString(R.string.network_error));
						mFooterTxt.setVisibility(View.VISIBLE);
						mFooterBtnRetry.setVisibility(View.VISIBLE);
					}
					// Covers a count arriving after a page finished: with no error shown and fewer
					// rows than the total, the footer spinner signals that scrolling will load
					// more.
					if (!isLoading && mFooterBtnRetry.getVisibility() == View.GONE
							&& mListViewAdapter.getCount() < stickerAllCount) {
						mFooterProgress.setVisibility(View.VISIBLE);
						mFooterTxt.setVisibility(View.GONE);
						mListViewAdapter.notifyDataSetChanged();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps at most one LoadData running; calls made during a load collapse into a single
	 * needReload rerun, however many there were.
	 */
	private void loadData() {
		if (isLoading)
			needReload = true;
		else {
			mLoadData = new LoadData();
			mLoadData.execute();
		}
	}
	
	/**
	 * generation is captured on the UI thread when loadData constructs the task. mFailed is true
	 * only when the request or XML parse failed, so a response with zero records counts as
	 * success.
	 */
	private class LoadData extends AsyncTask<Void,ItemStoreItem,Void> {
		int generation = listGeneration;
		boolean mFailed;
		
		@Override
		protected void onPreExecute()
		{
			isLoading = true;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			 NodeList nl = null;
			 HttpClient httpclient = null;
			 try{		
				 httpclient = new DefaultHttpClient();
			 	 
				 HttpPost httppost;
				 httppost= new HttpPost(GlobalConstrants.GET_STICKER_LIST_URL);
			 
			  // Add data 
			  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			  nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
			  // Order, offset and page size are read from the fields when the background work
			  // starts, e.g. orderby=1, soffset=40, scount=20.
			  nameValuePairs.add(new BasicNameValuePair("orderby", String.valueOf(listOrder)));
			  nameValuePairs.add(new BasicNameValuePair("soffset", String.valueOf(sOffset)));
			  nameValuePairs.add(new BasicNameValuePair("scount", String.valueOf(sCount)));
			  
			  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			   HttpResponse response = httpclient.execute(httppost);
			   
			   /* get the xml string response */
			   HttpEntity r_entity = response.getEntity();
			   String xmlString = EntityUtils.toString(r_entity);
			   DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			   DocumentBuilder db = dbf.newDocumentBuilder();
			   InputSource inStream = new InputSource();
			   inStream.setCharacterStream(new StringReader(xmlString));
			   Document doc = db.parse(inStream);
			   nl = doc.getElementsByTagName("record");
	     }catch (ClientProtocolException e) {
	     } catch (IOException e) {
	     } catch(Exception e) {
	     }finally{
	    	 if (httpclient != null && httpclient.getConnectionManager() != null) {
	    		 httpclient.getConnectionManager().shutdown();
	    	 }
	     }
			 
			 // Each field is read in its own try, so a missing tag (item(0) returns null) or a bad
			 // number leaves that field at its default while the row is still published.
			 mFailed = (nl == null);
			 if (nl != null) {
				 try{
				 for (int i = 0;i < nl.getLength(); i++) {
					 ItemStoreItem item = new ItemStoreItem();
					 Element element = (Element)nl.item(i);
					 try{
					 NodeList nodeList = element.getElementsByTagName("id");
					 if (nodeList != null)
						 item.id = nodeList.item(0).getFirstChild().getNodeValue().trim();
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("key");
					 if (nodeList != null)
						 item.key = nodeList.item(0).getFirstChild().getNodeValue().trim();
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("shortname");
					 if (nodeList != null)
						 item.shortname = nodeList.item(0).getFirstChild().getNodeValue().trim();
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("title");
					 if (nodeList != null)
						 item.title = nodeList.item(0).getFirstChild().getNodeValue().trim();
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("cost");
					 if (nodeList != null)
						 item.cost = Float.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("scount");
					 if (nodeList != null)
						 item.count = Integer.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("ownername");
					 if (nodeList != null)
						 item.ownername = nodeList.item(0).getFirstChild().getNodeValue().trim();
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 try{
					 NodeList nodeList = element.getElementsByTagName("start_date");
					 if (nodeList != null)
						 item.startDate = Long.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
					 }catch (Exception e) {
						 e.printStackTrace();
					 }
					 // Installed packages win over in-progress downloads; any other row keeps the
					 // state ItemStoreItem gives it by default.
					 if (Imps.IsStickerInstalled(getActivity().getContentResolver(), item.shortname)) {
						 item.state = ItemStoreItem.STATE_DOWNLOADED;
					 }
					 else if (item.shortname != null
							 && mApp.containDownloadStickerPackageHandler(item.shortname)) {
						 item.state = ItemStoreItem.STATE_DOWNLOADING;
					 }
					 // For paid items a purchase lookup runs here on the background thread per
					 // row; only a result of 1 marks the row bought.
					 if (item.cost > 0) {
						 int result = ImApp.getInstance().isStickerBought(api_key, item.id);
						 if (result == 1) {
							 item.isBought = true;
						 }
					 }
					 // Each row goes to the UI thread as soon as it is parsed, so the list fills
					 // progressively instead of after the whole page.
					 publishProgress(item);
				 }
				 }catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
			 
	      return null;
		}
		
		@Override
		protected void onProgressUpdate(ItemStoreItem... values)
		{
			super.onProgressUpdate(values);
			try {
				// Rows from a load started before the latest sort change are discarded here.
				if (generation != listGeneration)
					return;
				mProgressLoading.setVisibility(View.GONE);
				// addItem skips a shortname already in the list, so overlapping pages do not
				// duplicate rows.
				mListViewAdapter.addItem(values[0]);
				mListViewAdapter.notifyDataSetChanged();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			mProgressLoading.setVisibility(View.GONE);
			// isLoading is cleared before the rerun so loadData starts a new task instead of
			// setting needReload again. When a rerun is pending the footer is left for that task
			// to update.
			isLoading = false;
			if (needReload) {
				needReload = false;
				loadData();
			}
			else {
				try {
					if (!getActivity().isFinishing()) {
						// Success needs the page, the count and a live network. Example: total 45
						// with 45 rows shows the end text; with 40 rows it shows the spinner,
						// waiting for the scroll listener. Any failure shows the error text and
						// retry button.
						if (!mFailed && !countFailed && mApp.isNetworkAvailableAndConnected()) {
							mFooterTxt.setText(getString(R.string.general_list_footer_txt_end));
							if (mListViewAdapter.getCount() >= stickerAllCount) {
								mFooterProgress.setVisibility(View.GONE);
								mFooterTxt.setVisibility(View.VISIBLE);
							}
							else {
								mFooterProgress.setVisibility(View.VISIBLE);
								mFooterTxt.setVisibility(View.GONE);
							}
							mFooterBtnRetry.setVisibility(View.GONE);
						}
						else {
							mFooterProgress.setVisibility(View.GONE);
							mFooterTxt.setText(getString(R.string.network_error));
							mFooterTxt.setVisibility(View.VISIBLE);
							mFooterBtnRetry.setVisibility(View.VISIBLE);
						}
						mListViewAdapter.notifyDataSetChanged();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Marks the active order with the check icon and selected text colour and the other button as
	 * unselected.
	 */
	private void refreshBtn() {
		if (listOrder == 0) {
			mBtnImgRecent.setImageResource(R.drawable.general_check_icon);
			mBtnImgPopular.setImageResource(R.drawable.general_uncheck_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
		}
		else {
			mBtnImgRecent.setImageResource(R.drawable.general_uncheck_icon);
			mBtnImgPopular.setImageResource(R.drawable.general_check_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
		}
	}
	
    @Override
	public void onResume() {
		super.onResume();
		
	}
	
	/**
	 * Holds rows in arrival order, and the position doubles as the item id. Positions past the
	 * end, such as the footer's, return null from getItem.
	 */
	private class ItemStoreStickerListViewAdapter extends BaseAdapter {
		private List<ItemStoreItem> mData;
		public ItemStoreStickerListViewAdapter()
		{
			super();
			mData = new ArrayList<ItemStoreItem>();
		}
		
		public void addItem(ItemStoreItem item) {
			 // Linear scan per add. A stored row with a null shortname throws inside the
			 // comparison, is caught and skipped, and the scan continues.
			 for (int i = 0; i < mData.size(); i++) {
				 try {
					 ItemStoreItem tmpItem = mData.get(i);
					 if (tmpItem.shortname.equals(item.shortname))
						 return;
				 }catch (Exception e) {
					 e.printStackTrace();
				 }
			 }
			 
			 mData.add(item);
		}
		
		/**
		 * Notifies at once so the list empties before rows for the new order arrive.
		 */
		public void removeAllItem() {
			mData.clear();
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return (mData == null ? 0 : mData.size());
		}

		@Override
		public Object getItem(int position) {
			return ((mData != null && mData.size() > position) ? mData.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Row views are inflated once and reused; the holder avoids repeated findViewById
			// lookups on recycled views.
			if (convertView == null) {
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
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			ItemStoreItem item = (ItemStoreItem)this.getItem(position);
			if (item != null) {
				if (item.title != null)
					viewHolder.mTxtThemeName.setText(item.title);
				else
					viewHolder.mTxtThemeName.setText("");
				if (item.ownername != null)
					viewHolder.mTxtThemeOwner.setText(item.ownername);
				else
					viewHolder.mTxtThemeOwner.setText("");
				// A download state label takes priority over price; otherwise paid rows show the
				// cost and free rows show the free label.
				if (item.state == ItemStoreItem.STATE_DOWNLOADED || item.state == ItemStoreItem.STATE_DOWNLOADING) {
					viewHolder.mImgThemePrice.setVisibility(View.GONE);
					viewHolder.mTxtThemePrice.setVisibility(View.GONE);
					viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);
					viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.item_store_list_item_installed_text_color));
					if (item.state == ItemStoreItem.STATE_DOWNLOADED)
						viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_installed));
					else
						viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_downloading));
				}
				else {
					
					if (item.cost > 0) {
						viewHolder.mTxtThemeState.setVisibility(View.GONE);
						viewHolder.mImgThemePrice.setVisibility(View.VISIBLE);
						viewHolder.mTxtThemePrice.setVisibility(View.VISIBLE);
						viewHolder.mTxtThemePrice.setText(String.valueOf(item.cost));
					}
					else {
						viewHolder.mImgThemePrice.setVisibility(View.GONE);
						viewHolder.mTxtThemePrice.setVisibility(View.GONE);
						viewHolder.mTxtThemeState.setVisibility(View.VISIBLE);
						viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.font_desc_color));
						viewHolder.mTxtThemeState.setText(getResources().getString(R.string.item_store_str_free));
					}
				}
				
				// The thumbnail URL passes the shortname as a query parameter; without a shortname
				// no image request is made.
				String uri = null;
				if (item.shortname != null)
					uri = GlobalConstrants.GET_STICKER_MAIN_IMAGE_URL+"?shortname="+item.shortname;
				if (uri != null)
				ImageLoader.getInstance().displayImage(uri,viewHolder.mImgTheme,options);
				
				// Marks rows whose start date is later than the stored last-seen time.
				if (item.startDate > currLastStickerTime)
					viewHolder.mImgThemeNew.setVisibility(View.VISIBLE);
				else
					viewHolder.mImgThemeNew.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView mImgThemeNew;
			ImageView mImgTheme;
			TextView mTxtThemeName;
			TextView mTxtThemeOwner;
			TextView mTxtThemeState;
			ImageView mImgThemePrice;
			TextView mTxtThemePrice;
		}
	}
	
	/**
	 * Invalidating makes every visible row rebind, picking up changes made to items outside the
	 * adapter.
	 */
	public void refreshList() {
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * category is matched against shortname; only the first matching row is changed, and with no
	 * match the list is still redrawn. addItem keeps shortnames unique, so at most one row can
	 * match.
	 */
	public void updateState(String category,int state) throws Exception{
		for (int i = 0; i < mListViewAdapter.getCount(); i++) {
			ItemStoreItem item = (ItemStoreItem)mListViewAdapter.getItem(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.state = state;
				break;
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Same lookup as updateState, but sets the bought flag on the first row whose shortname equals
	 * category and then redraws the list.
	 */
	public void stickerBought(String category) throws Exception{
		for (int i = 0; i < mListViewAdapter.getCount(); i++) {
			ItemStoreItem item = (ItemStoreItem)mListViewAdapter.getItem(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.isBought = true;
				break;
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}
}
