/*
 * Shows the item store's paged list of themes from the server and marks which ones are installed
 * or downloading. initUI wires the views and starts two background tasks. GetThemeAllCount fetches
 * the total number of themes, and LoadData fetches one page of theme records as XML and hands each
 * parsed ItemStoreItem to ListViewAdapter. The scroll listener requests the next page once the
 * footer row shows and fewer rows are loaded than the total. The isLoading and needReload flags
 * make sure only one LoadData runs at a time. The order buttons and the retry button restart
 * loading through the same loadData path.
 */
package com.norvaro.pica.ui.itemstore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import java.io.File;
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

/**
 * Each tab switch or page request goes through loadData, and the footer view shows a spinner, an
 * end message or a network error with retry, depending on the outcome of both tasks.
 */
public class ItemStoreThemeFragment extends SherlockFragment {
	
	/** The fragment widget views */
	View fragmentView;
	/**
	 * Holds ListViewAdapter rows followed by one footer row, so the list's positions run one past
	 * the adapter's data.
	 */
	ListView mListView;
	ListViewAdapter mListViewAdapter;
	View mListFootView;
	ProgressBar mFooterProgress;
	TextView mFooterTxt;
	Button mFooterBtnRetry;
	ProgressBar mProgressLoading;
	View mBtnRecent, mBtnPopular;
	TextView mBtnTxtRecent,mBtnTxtPopular;
	ImageView mBtnImgRecent,mBtnImgPopular;
	TextView mTxtAllCount;
	
	/** The display options used by the image loader for the theme images. */
	DisplayImageOptions options;
	
	/** Request parameter names of the theme list query. */
	private static final String PARAMS_ORDER_BY = "orderby";
	private static final String PARAMS_S_OFFSET = "soffset";
	private static final String PARAMS_S_COUNT = "scount";
	
	/**
	 * Each element with this tag in the list response becomes one ItemStoreItem.
	 */
	private static final String RECORD_TAG = "record";
	
	/** The tag names of the theme record fields. */
	private static final String RECORD_ID_TAG="id";
	private static final String RECORD_KEY_TAG="key";
	private static final String RECORD_SHORTNAME_TAG="shortname";
	private static final String RECORD_TITLE_TAG="title";
	private static final String RECORD_COST_TAG="cost";
	/**
	 * This record field has the same name as the request's page-size parameter but is read
	 * separately, into item.count.
	 */
	private static final String RECORD_SCOUNT_TAG="scount";
	private static final String RECORD_OWNERNAME_TAG="ownername";
	private static final String RECORD_START_DATE_TAG="start_date";
	
	/**
	 * Read only for records whose count is positive, as one comma-separated string.
	 */
	private static final String RECORD_THEME_IMAGES_TAG="theme_images";
	
	ImApp mApp;
	
	/** Background tasks loading the theme data from the server */
	GetThemeAllCount mGetThemeAllCount;
	LoadData mLoadData;
	
	/**
	 * True from LoadData.onPreExecute until its onPostExecute, so at most one list request runs at
	 * a time.
	 */
	boolean isLoading = false;
	/**
	 * Set when a load is asked for while one is running; the running task then drops its remaining
	 * items and starts a fresh load when it ends.
	 */
	boolean needReload = false;
	
	/**
	 * Total theme count reported by the server; it stays 0 until GetThemeAllCount succeeds, which
	 * keeps the scroll listener from paging.
	 */
	int themeAllCount = 0;
	/**
	 * Copied from GetThemeAllCount's result and read by LoadData's footer logic, so a failed count
	 * shows the error footer even when the page loaded.
	 */
	boolean countFailed = false;
	
	LayoutInflater mInflater;
	
	/**
	 * Sent as the apikey parameter of both requests; when it is null at start, no request is made.
	 */
	String api_key;
	
	/**
	 * Sent as the orderby parameter; the Recent button sets 0 and the Popular button sets 1.
	 */
	int listOrder = 0;//0=recent 
	/**
	 * Index of the first record requested; it is reset to 0 on a tab switch and set to the loaded
	 * row count when paging.
	 */
	int sOffset = 0;
	/**
	 * Page size sent as scount; it never changes here, so each request asks for 20 records.
	 */
	int sCount = 20;
	
	/**
	 * Start-date threshold above which a row shows the "new" badge; loaded once from preferences,
	 * default 0.
	 */
	long currLastThemeTime = 0;
	
	/**
	 * Needs fragmentView and mInflater set first, so onCreateView assigns both before calling it.
	 * At the end it starts both tasks if an api key is present.
	 */
	void initUI() {
		
		mListView = (ListView) fragmentView.findViewById(R.id.item_store_theme_listView);
		
		mListFootView = mInflater.inflate(R.layout.general_listview_loadmore_footer, null, false);
		mListView.addFooterView(mListFootView);
		
		mFooterProgress = (ProgressBar) mListFootView.findViewById(R.id.footerProgressBar);
		mFooterTxt = (TextView) mListFootView.findViewById(R.id.footerTxtDesc);
		mFooterBtnRetry = (Button) mListFootView.findViewById(R.id.btnRetry);
		
		mProgressLoading = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
		
		mFooterProgress.setVisibility(View.GONE);
		mFooterTxt.setVisibility(View.GONE);
		mProgressLoading.setVisibility(View.VISIBLE);
		mFooterBtnRetry.setVisibility(View.GONE);
		
		View headerView = fragmentView.findViewById(R.id.layout_header);
		mBtnRecent = headerView.findViewById(R.id.btnRecent);
        mBtnPopular = headerView.findViewById(R.id.btnPopular);
        
        mBtnImgRecent = (ImageView)mBtnRecent.findViewById(R.id.imgBtnRecent);
        mBtnTxtRecent = (TextView)mBtnRecent.findViewById(R.id.txtBtnRecent);
        mBtnImgPopular = (ImageView)mBtnPopular.findViewById(R.id.imgBtnPopular);
        mBtnTxtPopular = (TextView)mBtnPopular.findViewById(R.id.txtBtnPopular);

        mTxtAllCount = (TextView) headerView.findViewById(R.id.txt_total_count);
        
		//list view adapter
		mListViewAdapter = new ListViewAdapter();
		// With the footer added before setAdapter, ListView wraps this adapter, so footer rows are
		// counted in onScroll's totalItemCount.
		mListView.setAdapter(mListViewAdapter);
		
		// Initialize ImageLoader with DisplayImageOptions show in UI.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(null)
				.showImageOnFail(null)
				.showImageOnLoading(null)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
		
		// Runs both tasks again because either failure puts the same error footer on screen.
		mFooterBtnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				getAllCount();
				loadData();
				
			}
			
		});
		
		//store/theme detail
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				
				// getItem returns null past the data, so a click on the footer (position 20 when
				// 20 rows are loaded) is ignored here.
				ItemStoreItem item = (ItemStoreItem) mListViewAdapter.getItem(arg2);
				if (item == null) {
					return;
				}
				// The chosen item is handed to the detail screen through a static field, set
				// before the activity starts.
				ItemStoreDetailActivity.item = item;
				
				Intent intent = new Intent(getActivity(),ItemStoreDetailActivity.class);
				getActivity().startActivity(intent);
			}
			
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Example: 20 rows plus the footer give totalItemCount 21; with firstVisibleItem
				// 14 and 7 visible rows, lastInScreen is 21, so the footer is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				  // All three checks must pass: the footer row is showing, no load is running, and
				  // fewer rows are loaded than the server total (20 < 45, for instance).
				  if((lastInScreen == totalItemCount)
						  && (!isLoading)
						  && (mListViewAdapter.getCount() < themeAllCount)
						  ){
					  
					  
					  // The next page starts right after the rows already shown, so 20 loaded rows
					  // send soffset=20 and get records 20 to 39.
					  sOffset = mListViewAdapter.getCount();
					  
					  //load list
					  loadData();
					  
				  }
				
				
			}
			
		});
		
		mBtnRecent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// A click on the tab already selected does nothing, so the list is not cleared and
				// reloaded for nothing.
				if (listOrder != 0) {
					
					listOrder = 0;
					
					refreshBtn();
					// Rows are cleared before the load; if an older load is still running,
					// loadData only sets needReload, so that task's remaining items are dropped
					// and a new load runs when it ends.
					mListViewAdapter.removeAllItem();
					
					sOffset = 0;
					//reset
					mFooterProgress.setVisibility(android.view.View.GONE);
					mFooterTxt.setVisibility(android.view.View.GONE);
					mProgressLoading.setVisibility(View.VISIBLE);
					
					loadData();
				}

			}
			
		});
		
		mBtnPopular.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				// Mirrors the Recent handler with order 1; the rows, offset and footer are reset
				// the same way before loading.
				if (listOrder != 1) {
					
					listOrder = 1;
					
					refreshBtn();
					
					mListViewAdapter.removeAllItem();
					
					sOffset = 0;
					//reset
					mFooterProgress.setVisibility(android.view.View.GONE);
					mFooterTxt.setVisibility(android.view.View.GONE);
					mProgressLoading.setVisibility(View.VISIBLE);
					
					loadData();
				}
			}
			
		});
		
		// Sets the check icons and text colours to match the initial listOrder of 0.
		refreshBtn();
		
        api_key = ImApp.getInstance().api_key;
        
        // Read once here; rows whose startDate is later than this value show the new-theme badge.
        currLastThemeTime = mPref.getLong("item_store_theme_last_time",0L);

		// Without an api key, the center spinner stays visible and neither task is started.
		if (api_key != null) {
			
			getAllCount();
			
			loadData();
		}
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		fragmentView = inflater.inflate(R.layout.item_store_theme_fragment, container, false);

		// Kept for initUI's footer inflation and for ListViewAdapter.getView, which both run after
		// this line.
		mInflater = inflater;
		
		// LoadData uses mApp for the download check and the footer's network check.
		mApp = (ImApp) getActivity().getApplication();
		
		initUI();
		
		return fragmentView;
		
	}
	
	/**
	 * Load the total count of themes from the server in background.
	 *  
	 */
	private void getAllCount() {
		// Cleared at the start so an earlier failure does not mark the footer while the new
		// request is running.
		countFailed = false;
		mGetThemeAllCount = new GetThemeAllCount();
		mGetThemeAllCount.execute();
	}

	/**
	 * Load a page of the theme list from the server in background, or mark
	 * a reload if a load is already running.
	 * 
	 */
	private void loadData() {
		// A call made while a load is running is not lost: needReload causes one more load from
		// LoadData.onPostExecute, and several such calls still cause only one.
		if (isLoading) {
			needReload = true;
		} else {
			mLoadData = new LoadData();
			mLoadData.execute();
		}
	}
	
	/**
	 * Only listOrder 0 counts as Recent; any other value shows Popular as selected.
	 */
	private void refreshBtn()
	{
		if(listOrder == 0)
		{
			mBtnImgRecent.setImageResource(R.drawable.general_check_icon); //check_icon
			mBtnImgPopular.setImageResource(R.drawable.general_uncheck_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
		}
		else
		{
			mBtnImgRecent.setImageResource(R.drawable.general_uncheck_icon);
			mBtnImgPopular.setImageResource(R.drawable.general_check_icon);
			mBtnTxtRecent.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_unsel));
			mBtnTxtPopular.setTextColor(getActivity().getResources().getColor(R.color.item_store_text_color_sel));
		}
	}
	
	public void refreshList()
	{
		// Invalidation makes the list rebuild its views from the current rows, so changed item
		// fields are shown.
		mListViewAdapter.notifyDataSetInvalidated();
	}
	
	public void updateState(String category,int state) throws Exception
	{
		// Only the first row whose shortname equals category is changed; rows with a null
		// shortname are skipped.
		for(int e=0; e<mListViewAdapter.getCount();e++)
		{
			ItemStoreItem item = (ItemStoreItem) mListViewAdapter.getItem(e);
			if(item != null && item.shortname != null && item.shortname.equals(category))
			{
				item.state = state;
				break;
			}
		}
		mListViewAdapter.notifyDataSetInvalidated();
	}

	
	/**
	 * Posts apikey and model=a, then reads code and allcount from the reply as a string map.
	 */
	private class GetThemeAllCount extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts true and is cleared only when the reply has code "Y" and a numeric allcount, so
		 * any other outcome counts as failure.
		 */
		boolean mFailed = true;
		
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			//load and then parse the data
			HttpPost httppost = null;
			HttpResponse response = null;
			HttpClient httpclient = null;
			HttpEntity r_entity = null;
			String xmlString = null;
			
            try {
                    httpclient = new DefaultHttpClient();
                    httppost = new HttpPost(GlobalConstrants.GET_THEME_ALL_COUNT_URL);
                    
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
                    nameValuePairs.add(new BasicNameValuePair("model", "a"));
                    
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    
                    // Execute HTTP Post Request
                    response=httpclient.execute(httppost);
                    r_entity = response.getEntity();
                    xmlString = EntityUtils.toString(r_entity);
                    
                    // A null map leaves mFailed true; a missing "code" key throws in the inner try
                    // and is caught there.
                    Map<String,String> result = XmlParser.parseXmlToMap(xmlString);
        			
        			if(result != null) {
        				
        				try {
        					
        					if(result.get("code").equals("Y") ) {
        						
        						String allCount = result.get("allcount");
        						// Written on the background thread; the value is shown in
        						// onPostExecute. A non-numeric allcount throws, so mFailed stays
        						// true.
        						themeAllCount = Integer.valueOf(allCount).intValue();
        						mFailed = false;
        					}
						} catch (Exception e) {
							e.printStackTrace();
						}
        			}

            }
            catch(ClientProtocolException e) 
            {

            }
            catch(IOException e)
            {

            }
            catch(Exception e)
            {

            }
            finally
            {
	            // Shutting down the connection manager releases this client's connections whether
	            // the request succeeded or threw.
	            if (httpclient != null && httpclient.getConnectionManager() != null) {
	    			httpclient.getConnectionManager().shutdown();
	    		}
            }
			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			try {
				// Published before the footer is touched, so a LoadData finishing later sees this
				// result.
				countFailed = mFailed;
				if(getActivity().isFinishing() == false) {
					
					// Shows the last known total; after a failure this is 0 or the count from an
					// earlier success.
					mTxtAllCount.setText(String.valueOf(themeAllCount));
					// While a list load is running, the error footer is left to
					// LoadData.onPostExecute, which also checks countFailed.
					if (mFailed && !isLoading) {
						mFooterProgress.setVisibility(android.view.View.GONE);
						mFooterTxt.setText(getString(R.string.network_error));
						mFooterTxt.setVisibility(android.view.View.VISIBLE);
						mFooterBtnRetry.setVisibility(android.view.View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


	}

	/**
	 * Task for loading theme list data from the store server.
	 * 
	 */
	private class LoadData extends AsyncTask<Void, ItemStoreItem, Void> {
		/**
		 * Set in doInBackground to whether parsing produced no record list, and read by
		 * onPostExecute for the footer.
		 */
		boolean mFailed = false;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before any request, so loadData calls from now on only set
			// needReload.
			isLoading = true;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			//load and then parse the data
			HttpPost httppost = null;
			HttpResponse response = null;
			HttpClient httpclient = null;
			HttpEntity r_entity = null;
			String xmlString = null;
			
			NodeList nl = null;
            try {
                    httpclient = new DefaultHttpClient();
                    httppost = new HttpPost(GlobalConstrants.GET_THEME_LIST_URL);

                    // Order, offset and page size are read from the fragment's fields on the
                    // background thread when the request is built.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                    nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
                    nameValuePairs.add(new BasicNameValuePair(PARAMS_ORDER_BY, String.valueOf(listOrder)));
                    nameValuePairs.add(new BasicNameValuePair(PARAMS_S_OFFSET, String.valueOf(sOffset)));
                    nameValuePairs.add(new BasicNameValuePair(PARAMS_S_COUNT, String.valueOf(sCount)));
                    nameValuePairs.add(new BasicNameValuePair("model", "a")); 
                    
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                    
                    // Execute HTTP Post Request
                    response=httpclient.execute(httppost);
                    r_entity = response.getEntity();
                    xmlString = EntityUtils.toString(r_entity);
                    
                    // Load the data to document builder
        			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        			// The body is read fully into a string first, then parsed as a DOM document
        			// from a character stream.
        			InputSource inStream = new InputSource();
        			inStream.setCharacterStream(new StringReader(xmlString));
        			// Any failure up to this point, in the network, the encoding or the XML, is
        			// caught below and leaves nl null.
        			Document doc = db.parse(inStream);

        			// Fetch and read the data from the record part by part 
        			nl = doc.getElementsByTagName(RECORD_TAG);
            }
            catch(ClientProtocolException e) 
            {
            }
            catch(IOException e)
            {
            }
            catch(Exception e)
            {
            }
            finally
            {
	            if (httpclient != null && httpclient.getConnectionManager() != null) {
	    			httpclient.getConnectionManager().shutdown();
	    		}
            }
			

			// The page counts as failed only when no record list was parsed; a reply with zero
			// records is a success with no rows.
			mFailed = nl == null;
			// Load the element data by tags parsing.
			if (nl != null) {
				try {
					// Records are published one at a time, so rows appear while later records are
					// still being parsed.
					for (int s = 0; s < nl.getLength(); s++) {
						
						ItemStoreItem item = new ItemStoreItem();
						// Fields read below stay at ItemStoreItem's defaults when their tag is
						// missing.
						item.type = ItemStoreItem.TYPE_THEME;

						Element element = (Element) nl.item(s);

						// Fetch the spec field of Theme data.
						try {
							// getElementsByTagName searches all descendants, so the first matching
							// element in document order is used; a missing tag or empty element
							// throws inside this try, leaving the field unset while the other
							// fields are still read.
							NodeList nodeList = element.getElementsByTagName(RECORD_ID_TAG);
							if (nodeList != null) {
								item.id = nodeList.item(0).getFirstChild().getNodeValue().trim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_KEY_TAG);
							if (nodeList != null) {
								item.key = nodeList.item(0).getFirstChild().getNodeValue()
										.trim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_SHORTNAME_TAG);
							if (nodeList != null) {
								item.shortname = nodeList.item(0).getFirstChild().getNodeValue()
										.trim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_TITLE_TAG);
							if (nodeList != null) {
								item.title = nodeList.item(0).getFirstChild().getNodeValue()
										.trim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_COST_TAG);
							if (nodeList != null) {
								
								String cost = nodeList.item(0).getFirstChild()
										.getNodeValue().trim();
								
								// A cost that does not parse as a float throws and leaves cost at
								// its default, which getView then treats as free unless it is
								// positive.
								item.cost = Float.valueOf(cost).floatValue();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_SCOUNT_TAG);
							if (nodeList != null) {
								
								String count = nodeList.item(0).getFirstChild()
										.getNodeValue().trim();
								
								// count controls whether theme_images is read below; a missing or
								// non-numeric value leaves it at its default.
								item.count = Integer.valueOf(count).intValue();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_OWNERNAME_TAG);
							if (nodeList != null) {
								item.ownername = nodeList.item(0).getFirstChild().getNodeValue()
										.trim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							NodeList nodeList = element.getElementsByTagName(RECORD_START_DATE_TAG);
							if (nodeList != null) {
								
								String startDate = nodeList.item(0).getFirstChild().getNodeValue()
										.trim();
								
								// Parsed as a long and later compared with currLastThemeTime to
								// decide on the new badge.
								item.startDate = Long.valueOf(startDate).longValue();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						
						//image names
						if(item.count>0)
						{
							try {
								NodeList nodeList = element.getElementsByTagName(RECORD_THEME_IMAGES_TAG);
								if (nodeList != null) {
									String image_names = nodeList.item(0).getFirstChild().getNodeValue()
											.trim();
									
									// Example: "a.png,b.png" splits into two names; a string with
									// no comma gives a one-element array.
									item.image_names = image_names.split(",");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// mark installed or currently downloading themes
						if (Imps.IsThemeInstalled(getActivity().getContentResolver(), item.shortname)) {
							// An installed record counts as downloaded only if its package file
							// also exists at this path; otherwise its state is left as is.
							String filePath = GlobalConstrants.THEME_DIR_PATH + item.shortname + ".apk";
							File f = new File(filePath);
							if (f.exists()) {
								item.state = ItemStoreItem.STATE_DOWNLOADED;
							}
						}
						else
						{
							if(item.shortname != null)
							{
								// A theme that is not installed shows as downloading when the app
								// reports a running download handler for its shortname.
								if(mApp.containDownloadStickerPackageHandler(item.shortname))
								{
									item.state = ItemStoreItem.STATE_DOWNLOADING;
								}
							}
						}
						
	        			// onProgressUpdate runs on the UI thread and adds the item there, so mData
	        			// is changed only on that thread.
	        			publishProgress(item);

					}
				} catch (Exception e) {
					DebugConfig.error(
							"ItemStoreThemeFragment",
							"LoadData/XML Parsing Exception=", e);

				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(ItemStoreItem... item) {
			super.onProgressUpdate(item);
			try {
				// Items from a load that has been replaced by a reload are dropped, so a cleared
				// list is not refilled with the old order's rows.
				if (needReload) {
					return;
				}
				// The center spinner is hidden as soon as the first row arrives.
				mProgressLoading.setVisibility(android.view.View.GONE);
				mListViewAdapter.addItem(item[0]);
				mListViewAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressLoading.setVisibility(android.view.View.GONE);
			// Cleared before the reload check so the loadData call below starts a new task instead
			// of setting needReload again.
			isLoading = false;
			// A pending reload takes precedence over updating the footer; the new task will set
			// the footer when it finishes.
			if (needReload) {
				needReload = false;
				loadData();
			} else {
				
				try {
					if(getActivity().isFinishing() ==false) {
						//footer
						if(mApp.isNetworkAvailableAndConnected() && !mFailed && !countFailed) {
							// The end text is set up front but shown only once every row is
							// loaded.
							mFooterTxt.setText(getString(R.string.general_list_footer_txt_end));
							
							// Example: with a total of 45, 40 rows leave the footer spinner
							// showing for the next page, and 45 rows show the end text.
							if(mListViewAdapter.getCount() >= themeAllCount) {
								mFooterProgress.setVisibility(android.view.View.GONE);
								mFooterTxt.setVisibility(android.view.View.VISIBLE);
							} else {
								mFooterProgress.setVisibility(android.view.View.VISIBLE);
								mFooterTxt.setVisibility(android.view.View.GONE);
							}
							mFooterBtnRetry.setVisibility(android.view.View.GONE);
							
						} else {
							// Shown when the network is down, this page failed or the count
							// failed; retry runs both tasks again.
							mFooterProgress.setVisibility(android.view.View.GONE);
							mFooterTxt.setText(getString(R.string.network_error));
							mFooterTxt.setVisibility(android.view.View.VISIBLE);
							mFooterBtnRetry.setVisibility(android.view.View.VISIBLE);
						}
						
						//reload data for no new data added
						mListViewAdapter.notifyDataSetChanged();			
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}
	

	  private class ListViewAdapter extends BaseAdapter 
	  {
		  /**
		   * Filled only through addItem and emptied only through removeAllItem.
		   */
		  private List<ItemStoreItem> mData = new ArrayList<ItemStoreItem>();
		  public ListViewAdapter() {
		  }

		  public void addItem(ItemStoreItem item) {
			  
			  // A new item whose shortname matches a row already held is ignored, so overlapping
			  // pages do not repeat a theme.
			  for(int e=0; e<mData.size();e++)
			  {
			  	try {
			  		  ItemStoreItem tmpItem = mData.get(e);
			  		  // A row with a null shortname throws here; the exception is printed and the
			  		  // loop moves on, so that row never counts as a match.
			  		  if(tmpItem.shortname.equals(item.shortname))
			  		  {
			  			  return;
			  		  }
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			  }
			  
			  // Only the list is changed here; nothing is redrawn until a notify call, which
			  // onProgressUpdate makes after each item.
			  mData.add(item);
		  }
		  
		  /**
		   * Notifies at once, so the list shows empty before the next load delivers rows.
		   */
		  public void removeAllItem() {
			  mData.clear();
			  notifyDataSetChanged();
		  }
		  
		  @Override
		  public int getCount() {
		    // mData is created at construction and never set to null here, so this returns the row
		    // count without the footer.
		    return mData == null?0:mData.size();
		  }
		 
		  @Override
		  public long getItemId(int position) {
		    // Row ids are positions, so an id is only valid until rows are cleared or added.
		    return position;
		  }
		 
		  @Override
		  public View getView(int position, View v, ViewGroup parent)  {		 
		    ViewHolder viewHolder;
		    // Recycled row views keep their ViewHolder in the view's tag, so the findViewById
		    // lookups run only when a row view is first created.
		    if ( v == null ) {
		      viewHolder = new ViewHolder();
		      v = mInflater.inflate(R.layout.item_store_theme_list_item_view, null, true);
		      viewHolder.mImgThemeNew = (ImageView) v.findViewById(R.id.imgThemeNew);
		      
		      viewHolder.mImgTheme = (ImageView) v.findViewById(R.id.imgTheme);
		      viewHolder.mTxtThemeName = (TextView) v.findViewById(R.id.txtThemeName);
		      viewHolder.mTxtThemeDesc = (TextView) v.findViewById(R.id.txtThemeOwner);
		      viewHolder.mTxtThemeState = (TextView) v.findViewById(R.id.txtThemeState);
		      viewHolder.mImgThemePrice = (ImageView) v.findViewById(R.id.imgThemePriceIcon);
		      viewHolder.mTxtThemePrice = (TextView) v.findViewById(R.id.txtThemePrice);
		      
		      v.setTag(viewHolder);
		    } else {
		      viewHolder = (ViewHolder)v.getTag(); 
		    }
		    
		    // Positions past the data return null, and such a row view is returned with no fields
		    // updated.
		    ItemStoreItem item = (ItemStoreItem) getItem(position);
		    if(item!=null)
		    {
		    	if(item.title != null) {
		    		viewHolder.mTxtThemeName.setText(item.title);
		    	} else {
		    		viewHolder.mTxtThemeName.setText("");
		    	}
		    	if(item.ownername != null) {
		    		viewHolder.mTxtThemeDesc.setText(item.ownername);
		    	} else {
		    		viewHolder.mTxtThemeDesc.setText("");
		    	}
		    	
		    	// Download state takes precedence over price: an installed or downloading theme
		    	// shows its state text instead of a price or "free".
		    	if (item.state == ItemStoreItem.STATE_DOWNLOADED
						|| item.state == ItemStoreItem.STATE_DOWNLOADING) {

					viewHolder.mImgThemePrice.setVisibility(android.view.View.GONE);
					viewHolder.mTxtThemePrice.setVisibility(android.view.View.GONE);

					viewHolder.mTxtThemeState.setVisibility(android.view.View.VISIBLE);
					viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.item_store_list_item_installed_text_color));
					
					if(item.state == ItemStoreItem.STATE_DOWNLOADED)
					{
						viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_installed));
					}
					else
					{
						viewHolder.mTxtThemeState.setText(getString(R.string.item_store_str_downloading));
					}

				} else {
					// Only a positive cost shows the price icon and value; zero, a negative cost
					// or an unparsed cost shows the free label.
					if (item.cost > 0) {

						viewHolder.mTxtThemeState.setVisibility(android.view.View.GONE);

						viewHolder.mImgThemePrice.setVisibility(android.view.View.VISIBLE);
						viewHolder.mTxtThemePrice.setVisibility(android.view.View.VISIBLE);
						
						viewHolder.mTxtThemePrice.setText(String.valueOf(item.cost));

					} else {

						viewHolder.mImgThemePrice.setVisibility(android.view.View.GONE);
						viewHolder.mTxtThemePrice.setVisibility(android.view.View.GONE);

						viewHolder.mTxtThemeState.setVisibility(android.view.View.VISIBLE);
						viewHolder.mTxtThemeState.setTextColor(getActivity().getResources().getColor(R.color.font_desc_color));
						viewHolder.mTxtThemeState.setText(getResources().getString(R.string.item_store_str_free));

					}
				}

		    	// The theme's main image is requested by shortname with model=a; with no
		    	// shortname, no image request is made for the row.
		    	String uri = null;
		    	if(item.shortname != null) {
		    		uri = GlobalConstrants.GET_THEME_MAIN_IMAGE_URL
							+ "?"
							+ "shortname"
							+ "="
							+ item.shortname 
							+ "&"
							+ "model" 
							+ "="
							+ "a";
		    	}
				if (uri != null) {
					ImageLoader.getInstance().displayImage(uri,viewHolder.mImgTheme, options);
				}
				
				// Example: with currLastThemeTime 0, any row with a positive startDate shows the
				// new badge.
				if (item.startDate > currLastThemeTime) {
					viewHolder.mImgThemeNew.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mImgThemeNew.setVisibility(View.GONE);
				}
		    }
		    
		    return v;
		  }
		 
		  @Override
		  public Object getItem(int position) 
		  {
		    // The size check returns null for the footer position and for any position past the
		    // current rows.
		    return (mData!=null&&mData.size()>position)?mData.get(position):null;
		  }
		  
		  /**
		   * Caches one row's child views so getView only binds data to a recycled row view.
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
	  
	  /**
	   * Only calls the base class; rows are not refreshed on resume, so state changes reach the
	   * list only through updateState or refreshList.
	   */
	  @Override
	  public void onResume() {
		  super.onResume();
	  }

}
