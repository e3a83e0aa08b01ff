/*
 * Shows an item store screen with three paged sections: an auto-advancing, wrap-around banner
 * strip at the top and two sticker lists fetched with different "orderby" values. Each section has
 * a loader (showBannerData, showNewData, showRecommendedData) that runs an AsyncTask. Each task
 * clears its adapter on the UI thread, POSTs the api key to a server, parses the XML "record"
 * elements in the background and publishes one item at a time, then on completion binds the pager
 * or shows an error with a retry button that reruns the same loader. The banner loader pads its
 * list with end copies for circular paging and, once there are enough pages, starts a timer that
 * advances the pager. updateState and stickerBought change matching list items in place and rebind
 * the two sticker pagers through refreshList, which skips any pager whose load is still running.
 */
package com.norvaro.pica.ui.itemstore;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalVariable;
import com.norvaro.pica.ui.itemstore.util.BestNewPagerAdapter;
import com.norvaro.pica.ui.itemstore.util.FixedSpeedScroller;
import com.norvaro.pica.ui.itemstore.util.datamodel.BannerDataItem;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.norvaro.pica.views.CircleInfinitePageIndicator;
import com.norvaro.pica.views.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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

/**
 * Views are looked up once in initUI, and every loader and callback then works through these
 * fields, so initUI must run before any loader or public update method is called.
 */
public class ItemStoreBestFragment extends SherlockFragment {
	ImApp mApp;
	View fragmentView;
	CircleInfinitePageIndicator mHeaderViewPageIndicator;
	ViewPager headerPager;
	/**
	 * Banner adapter; after a successful load of two or more banners its first and last entries
	 * are copies of the last and first real banners.
	 */
	HeaderImagePagerAdapter mHeaderImageAdapter;
	/**
	 * Replacement scroller installed into the banner ViewPager by reflection in initUI, so
	 * programmatic page changes take 500 ms.
	 */
	FixedSpeedScroller mScroller;
	
	ViewPager mNewViewPager;
	CirclePageIndicator mNewPageIndicator;
	BestNewPagerAdapter mNewPagerAdapter;
	TextView mNewTxtError;
	Button mNewBtnRetry;
	ProgressBar mNewPagerProgressBar;
	/**
	 * Last page selected in the first sticker pager; refreshList restores it after rebinding the
	 * adapter.
	 */
	int mNewViewPagerSelectedIndex = 0;
	
	CirclePageIndicator mRecommendPageIndicator;
	BestNewPagerAdapter mRecommendPagerAdapter;
	TextView mRecommendTxtError;
	Button mRecommendBtnRetry;
	ViewPager mRecommendViewPager;
	ProgressBar mRecommendProgressBar;
	/**
	 * Last page selected in the recommended sticker pager, restored by refreshList in the same
	 * way.
	 */
	int mRecommendViewPagerSelectedIndex = 0;
	
	ProgressBar mHeaderProgressBar;
	
	TextView mHeaderTxtError;
	Button mHeaderBtnRetry;
	
	/**
	 * Api key copied from the application in onCreateView and sent as the "apikey" form field with
	 * every request.
	 */
	String api_key;
	/**
	 * Image options shared by every banner page, built in initUI before any banner load starts.
	 */
	DisplayImageOptions options;
	/**
	 * Auto-slide timer; it is replaced on each startSlideAuto call and cancelled in onDestroy, so
	 * at most one is scheduled by this fragment.
	 */
	Timer swipeTimer;
	
	/**
	 * False while showNewData's task is running; refreshList leaves the first sticker pager alone
	 * until it is true again. Starts true so refreshList works before any load.
	 */
	boolean bShowNewDataFinished = true;
	/**
	 * Same guard as above for the recommended sticker pager and showRecommendedData.
	 */
	boolean bShowRecommendDataFinished = true;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        // Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.item_store_best_fragment, container, false);
		// mApp has to be set before initUI, which uses it for the screen size, the network check
		// and download state.
		mApp = (ImApp)getActivity().getApplication();
		
		api_key = mApp.api_key;
		
		initUI();
        
        return fragmentView;
    }
	
	/**
	 * Binds every view, wires retry buttons and page listeners, sizes the banner strip, swaps the
	 * banner scroller, and finally starts all three loads in parallel.
	 */
	void initUI() {
		View headerView = fragmentView.findViewById(R.id.layoutHeader);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)headerView.getLayoutParams();

		// Fills GlobalVariable.screen_width, which the header height below depends on, so this
		// call has to come first.
		mApp.initScreenSize(getActivity());
		// Banner strip height is a third of the screen width plus 10 pixels; for a 720 pixel wide
		// screen that is 240 + 10 = 250.
		params.height = GlobalVariable.screen_width / 3 + 10;
		headerView.setLayoutParams(params);
		
		mNewPageIndicator  = (CirclePageIndicator)fragmentView.findViewById(R.id.newPagerIndicator);
		mNewPagerAdapter = new BestNewPagerAdapter(getActivity());
		
		mNewViewPager = (ViewPager)fragmentView.findViewById(R.id.newViewPager);
		mNewPagerProgressBar = (ProgressBar)fragmentView.findViewById(R.id.newLayoutProgressBar);
		mNewTxtError = (TextView)fragmentView.findViewById(R.id.newTxtError);
		mNewBtnRetry = (Button)fragmentView.findViewById(R.id.newBtnRetry);
		
		
		mRecommendPageIndicator = (CirclePageIndicator)fragmentView.findViewById(R.id.recommendPagerIndicator);
		mRecommendPagerAdapter = new BestNewPagerAdapter(getActivity());
		
		mRecommendViewPager = (ViewPager)fragmentView.findViewById(R.id.recommendViewPager);
		mRecommendProgressBar = (ProgressBar)fragmentView.findViewById(R.id.recommendLayoutProgressBar);
		mRecommendTxtError = (TextView)fragmentView.findViewById(R.id.recommendTxtError);
		mRecommendBtnRetry = (Button)fragmentView.findViewById(R.id.recommendBtnRetry);
		
		//Header
		mHeaderProgressBar = (ProgressBar)fragmentView.findViewById(R.id.headerProgressBar);
		mHeaderTxtError = (TextView)fragmentView.findViewById(R.id.headerTxtError);
		mHeaderBtnRetry = (Button)fragmentView.findViewById(R.id.headerBtnRetry);
		
		
		// Each retry button reruns only its own section's loader; the loader's onPreExecute hides
		// the button again.
		mNewBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewData();
			}
		});
		
		
		mRecommendBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRecommendedData();
			}
		});
		
		
		mHeaderBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBannerData();
			}
		});
		
		// Null placeholders leave the page blank on an empty URI or a failed load. Caching in
		// memory and on disk, RGB_565 and exact scaling keep repeat banner loads cheap, and a 300
		// ms fade shows the image.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(null)
		.showImageOnFail(null)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
		
		mHeaderViewPageIndicator = (CircleInfinitePageIndicator)fragmentView.findViewById(R.id.headerPagerIndicator);
		headerPager = (ViewPager)fragmentView.findViewById(R.id.headerPager);
		
		mHeaderImageAdapter = new HeaderImagePagerAdapter();
		// The indicator is configured before setViewPager is called in showBannerData's
		// onPostExecute.
		mHeaderViewPageIndicator.setCircleIntervalTimes(3);
		mHeaderViewPageIndicator.setRadius(5);
		mHeaderViewPageIndicator.setSnap(true);
		// The listener is set on the indicator, not on the pager; the wrap-around jump below only
		// fires if the indicator forwards these callbacks from the pager it is bound to.
		mHeaderViewPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Kept in the scrollState field; the auto-slide runnable does not read it.
				scrollState = arg0;
				
				// Jump from the wrap-around copies back to the real first/last page
				if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
					// The jump runs only when the scroll has settled, so the copy page is fully
					// shown before the silent switch to the real page.
					final int index = headerPager.getCurrentItem();
					// Example with banners A, B, C: the adapter holds C', A, B, C, A' (count 5).
					// Resting on index 0 (C') jumps to 5 - 2 = 3 (real C); resting on index 4 (A')
					// jumps to 1 (real A).
					if (index == 0) {
						// Passing false skips the animation, so the switch between a copy and its
						// real page is not seen.
						headerPager.setCurrentItem(mHeaderImageAdapter.getCount() - 2, false);
					}else if (index == mHeaderImageAdapter.getCount() - 1) {
						headerPager.setCurrentItem(1, false);
					}
				}
			}
		});
		
		// Only the selected index is recorded, so refreshList can return the pager to the same
		// page after rebinding.
		mNewPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				mNewViewPagerSelectedIndex = arg0;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		mRecommendPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				mRecommendViewPagerSelectedIndex = arg0;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Replaces the ViewPager's private "mScroller" field with a FixedSpeedScroller using an
		// accelerating curve and a 500 ms duration. If the field cannot be found or set, the
		// exception is printed and the pager keeps its own scroller.
		try { 
	        Field mField = ViewPager.class.getDeclaredField("mScroller"); 
	        mField.setAccessible(true); 
	        mScroller = new FixedSpeedScroller(headerPager.getContext(), new AccelerateInterpolator()); 
	        mScroller.setmDuration(500);
	        mField.set(headerPager, mScroller); 
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    } 
		
		// The three loads are independent AsyncTasks; their order here does not decide which one
		// finishes first.
		showBannerData();
		
		showNewData();
		
		showRecommendedData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer thread would otherwise keep posting page changes after the fragment is gone.
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
	}
	
	/**
	 * Written by the banner indicator's scroll-state callback; starts idle.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Advances the banner pager one page every 5 seconds after a 5 second delay. The timer thread
	 * only posts to a Handler created on the calling thread; this is the UI thread, because the
	 * only caller is onPostExecute, so the page change itself runs there.
	 */
	private void startSlideAuto() {
		final Handler	handler = new Handler();
		final Runnable	Update = new Runnable() {
	        public void run() {
	        	// On the last index (the copy of the first banner) the count is reset to 0, so the
	        	// step below moves to index 1, the real first banner.
	        	int index = mHeaderViewPageIndicator.getCurrentPage();
	        	if (index == mHeaderImageAdapter.getCount() - 1) {
	        		index = 0;
	        	}
	        	
	        	// Skips this tick while the hosting activity exists, is not finishing and reports
	        	// it is not in front. If the cast to ItemStoreActivity fails, the exception is
	        	// printed and the slide goes ahead.
	        	try {
	            	ItemStoreActivity activity = (ItemStoreActivity)getActivity();
	            	if (activity != null
	            			&& !activity.isFinishing()
	            			&& !activity.isActivityFront()) {
	            		return;
	            	}
	        	}catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        	
	        	// Moves on only once the current page's image has loaded. If the next item exists
	        	// and has not loaded yet, the tick is skipped. A next index past the list returns
	        	// null from getItem, and the slide then goes ahead.
	        	BannerDataItem item = mHeaderImageAdapter.getItem(index);
	        	if (item != null && item.isImageLoaded) {
	        		BannerDataItem next = mHeaderImageAdapter.getItem(index + 1);
	        		if (next != null && !next.isImageLoaded) {
	        			return;
	        		}
	        		
	        		index++;
		        	// Animated change, so it uses the 500 ms scroller installed in initUI.
		        	headerPager.setCurrentItem(index);
	        	}
	        } 
	    };
		// Cancelling any earlier timer keeps a repeated banner load from running two timers at
		// once.
		if (swipeTimer != null) {
			swipeTimer.cancel();
		}
		swipeTimer = new Timer();
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(Update);
	        }
		}, 5000, 5000);
	}
	
	/**
	 * Banner pager adapter backed by a plain list. Its pages are the inflated views themselves,
	 * and each item's isImageLoaded flag is set here and read by the auto-slide runnable.
	 */
	private class HeaderImagePagerAdapter extends PagerAdapter
	{
		private List<BannerDataItem> mData = new ArrayList<BannerDataItem>();
		/**
		 * Taken from the activity when the adapter is constructed; this happens in initUI, while
		 * the fragment is attached.
		 */
		private LayoutInflater inflater = getActivity().getLayoutInflater();

		HeaderImagePagerAdapter() {}

		/**
		 * Does not call notifyDataSetChanged; loaders add items while the pager has no adapter and
		 * bind it afterwards.
		 */
		public void addItem(BannerDataItem item) {
			mData.add(item);
		}
		
		/**
		 * Inserts at the given position, shifting later items right; used to put the copy of the
		 * last banner at index 0.
		 */
		public void addItem(BannerDataItem item, int index) {
			mData.add(index, item);
		}
		
		/**
		 * Returns null for any index at or past the end instead of throwing; a negative index
		 * still throws.
		 */
		BannerDataItem getItem(int index) {
			return mData.size() > index ? mData.get(index) : null;
		}

		@Override
		public int getCount() {
			return mData.size();
		}
		
		/**
		 * Unlike addItem, this notifies the pager, so a bound pager drops its pages at once.
		 */
		public void removeAll() {
			mData.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.item_store_best_header_pager_item, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

			BannerDataItem item = getItem(position);
			if (item != null) {
				String uri = null;
				try {
					// The image URI is the banner base URL with the record's image_url appended.
					uri = GlobalConstrants.GET_BANNER_IMAGE_URL + item.image_url;
				} catch(Exception e) {
					e.printStackTrace();
				}
				if (uri != null) {
					// The spinner shows while the image loads and hides on success or failure.
					ImageLoader.getInstance().displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}
	
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							
							// The item is looked up again by position when the load completes,
							// because the list may have been cleared or reloaded meanwhile. The
							// end copies are the same objects as the real first and last banners,
							// so loading either page marks both as loaded.
							final BannerDataItem item = getItem(position);
							if (item != null) {
								item.isImageLoaded = true;
							}
						}
					});
				}
				
				// A click opens BannerWebActivity only when the record had a url, passing it as
				// "web_url" and the title as "title" when one exists.
				imageLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BannerDataItem item = getItem(position);
						if (item != null && item.web_url != null) {
							Intent intent = new Intent(getActivity(), BannerWebActivity.class);
							intent.putExtra("web_url", item.web_url);
							if (item.title != null) {
								intent.putExtra("title", item.title);
							} 
							getActivity().startActivity(intent);
						}
					}
				});
			}
			
			// The page view is also the key object returned to the pager, which is why
			// isViewFromObject compares the view with the object directly.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No adapter state is saved, and restoreState ignores what it is given, so banners come
		 * only from a new load.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	/**
	 * Rebinds both sticker pagers so their page views are rebuilt from the current item state,
	 * then returns each to its last selected page. A pager whose load is still running is skipped,
	 * so its half-filled list is not shown early and its spinner stays.
	 */
	public void refreshList() {

		if(bShowNewDataFinished) {
			// Setting the adapter to null first makes the pager discard its existing pages, so the
			// next setAdapter builds them again with changed state and purchase flags.
			mNewViewPager.setAdapter(null);
			mNewViewPager.setAdapter(mNewPagerAdapter);
			mNewPagerAdapter.notifyDataSetChanged();
			mNewViewPager.setCurrentItem(mNewViewPagerSelectedIndex);
		}
		if(bShowRecommendDataFinished) {
			mRecommendViewPager.setAdapter(null);
			mRecommendViewPager.setAdapter(mRecommendPagerAdapter);
			mRecommendPagerAdapter.notifyDataSetChanged();
			mRecommendViewPager.setCurrentItem(mRecommendViewPagerSelectedIndex);
		}
	}
	
	/**
	 * Loads the banner list; the same task shape is used by the two sticker loaders below.
	 */
	private void showBannerData() {
		new AsyncTask<Void, BannerDataItem, Void>() {
			boolean mFailed = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				try {
					// The adapter is detached before it is cleared, so the pager is not left
					// holding pages for removed items while new ones are added.
					headerPager.setAdapter(null);
					mHeaderImageAdapter.removeAll();
					mHeaderProgressBar.setVisibility(View.VISIBLE);
					
					mHeaderTxtError.setVisibility(View.GONE);
					mHeaderBtnRetry.setVisibility(View.GONE);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				// Any failure in fetching or parsing leaves nl null, and that alone marks the load
				// as failed.
				HttpClient httpclient = null;
				Exception E = null;
				NodeList nl = null;
				
				try {
					httpclient = new DefaultHttpClient();
					HttpPost httppost;
					
					   httppost = new HttpPost(GlobalConstrants.GET_BANNER_LIST_URL);
					

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);  

					nameValuePairs.add(new BasicNameValuePair("apikey", api_key));

					
					// The only form field is the api key, encoded as UTF-8.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					HttpResponse response = httpclient.execute(httppost);
					
					String xmlString = EntityUtils.toString(response.getEntity());
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));
					
					Document doc = db.parse(inStream);
					
					// Each "record" element becomes one banner.
					nl = doc.getElementsByTagName("record");
				} catch (ClientProtocolException e) { 
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {			
					// The connection manager is shut down in every case, including after a parse
					// error.
					if (httpclient != null) {
						if (httpclient.getConnectionManager() != null) {
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
				
				// A reply with zero records still counts as success and leaves the pager empty.
				mFailed = nl == null;
				if (nl != null) {
					try {
						Element element;
						for (int i = 0; i < nl.getLength(); i++) {
							BannerDataItem item = new BannerDataItem();
						    element = (Element) nl.item(i);
						    // Each field is read on its own. A missing tag or empty element makes
						    // item(0) or getFirstChild null, the exception is printed, and that
						    // field keeps its default while the other fields are still read.
						    try {
						    	NodeList titleNodeList = element.getElementsByTagName("title");
						    	if (titleNodeList != null) {
									item.title = titleNodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("image_url");
						    	if (nodeList != null) {
									item.image_url = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("url");
						    	if (nodeList != null) {
									item.web_url = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    // Each banner is sent on its own, so onProgressUpdate adds it to the
						    // adapter on the UI thread and the adapter's list is only changed
						    // there.
						    publishProgress(item);
						}	
					}catch(Exception e) {
						E = e;
					}
				}
				
				// Only an error outside the per-field blocks is logged here, and it does not set
				// mFailed.
				if (E != null) {
					DebugConfig.error("ItemStoreBestFragment", "XML Parsing Exception=", E);
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(BannerDataItem... values) {
				super.onProgressUpdate(values);
				
				try {
					if (values != null && values.length > 0) {
						// Only the first value is used, because each publishProgress call here
						// passes exactly one item.
						mHeaderImageAdapter.addItem(values[0]);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Add copies of the first and last banner at the ends for circular scrolling
				if (mHeaderImageAdapter.getCount() >= 2) {
					BannerDataItem prevItem = mHeaderImageAdapter.getItem(0);
					BannerDataItem lastItem = mHeaderImageAdapter.getItem(mHeaderImageAdapter.getCount() - 1);
					
					if (prevItem != null && lastItem != null) {
						mHeaderImageAdapter.addItem(prevItem);
						mHeaderImageAdapter.addItem(lastItem, 0);
					}
				}
				
				try {
					// Success needs both a live connection now and a fetch that produced a record
					// list; otherwise the list is emptied and the error text and retry button are
					// shown.
					if (mApp.isNetworkAvailableAndConnected() && !mFailed) {
						mHeaderProgressBar.setVisibility(View.GONE);
						
						headerPager.setAdapter(mHeaderImageAdapter);
						mHeaderViewPageIndicator.setViewPager(headerPager);
						mHeaderViewPageIndicator.setSnap(true);
						
						mHeaderTxtError.setVisibility(View.GONE);
						mHeaderBtnRetry.setVisibility(View.GONE);
					}else {
						mHeaderProgressBar.setVisibility(View.GONE);
						mHeaderImageAdapter.removeAll();
						headerPager.setAdapter(mHeaderImageAdapter);
						mHeaderViewPageIndicator.setViewPager(headerPager);
						mHeaderViewPageIndicator.setSnap(true);
						
						mHeaderTxtError.setVisibility(View.VISIBLE);
						mHeaderBtnRetry.setVisibility(View.VISIBLE);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				if (mHeaderImageAdapter.getCount() > 0) {
					// Keeps every banner page alive off screen, so pages are not rebuilt and their
					// images reloaded while sliding.
					headerPager.setOffscreenPageLimit(mHeaderImageAdapter.getCount());
				}
				
				// Four entries means at least two real banners plus their two copies. isAdded
				// avoids starting a timer for a fragment that has already been detached.
				if (mHeaderImageAdapter.getCount() >= 4 && isAdded()) {
					startSlideAuto();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Loads the first sticker list with "orderby" set to "0". Items are published one by one, and
	 * the result is bound in onPostExecute.
	 */
	private void showNewData() {
		new AsyncTask<Void, ItemStoreItem, Void>() {
			boolean mFailed = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// Cleared here and set again in onPostExecute, so refreshList will not rebind this
				// pager in between.
				bShowNewDataFinished = false;
				try {
					mNewViewPager.setAdapter(null);
					mNewPagerAdapter.removeAll();
					
					mNewPagerProgressBar.setVisibility(View.VISIBLE);
					
					mNewTxtError.setVisibility(View.GONE);
					mNewBtnRetry.setVisibility(View.GONE);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				HttpClient httpclient = null;
				Exception E = null;
				NodeList nl = null;
				
				try {
					httpclient = new DefaultHttpClient();
					HttpPost httppost;
					
					   // Same endpoint as the recommended list; only the "orderby" value differs.
					   httppost = new HttpPost(GlobalConstrants.GET_STICKER_LIST_URL);
					

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);  

					nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
					nameValuePairs.add(new BasicNameValuePair("orderby", "0"));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					HttpResponse response = httpclient.execute(httppost);
					
					String xmlString = EntityUtils.toString(response.getEntity());
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));
					
					Document doc = db.parse(inStream);
					
					nl = doc.getElementsByTagName("record");
				} catch (ClientProtocolException e) { 
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {			
					if (httpclient != null) {
						if (httpclient.getConnectionManager() != null) {
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
				
				// As in the banner loader, only a failed fetch or parse sets mFailed; errors for
				// single records do not.
				mFailed = nl == null;
				if (nl != null) {
					try {
						Element element;
						for (int i = 0; i < nl.getLength(); i++) {
							ItemStoreItem item = new ItemStoreItem();
						    element = (Element) nl.item(i);
						    
						    // Each field is read in its own try block. A missing or empty element,
						    // or a number that cannot be parsed for cost, scount or start_date,
						    // leaves that field at its default and the record is still used.
						    try {
						    	NodeList nodeList = element.getElementsByTagName("id");
						    	if (nodeList != null) {
						    		item.id = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("key");
						    	if (nodeList != null) {
						    		item.key = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("shortname");
						    	if (nodeList != null) {
						    		item.shortname = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("title");
						    	if (nodeList != null) {
						    		item.title = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("cost");
						    	if (nodeList != null) {
						    		item.cost = Float.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("scount");
						    	if (nodeList != null) {
						    		item.count = Integer.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("ownername");
						    	if (nodeList != null) {
						    		item.ownername = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("start_date");
						    	if (nodeList != null) {
						    		item.startDate = Long.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    // Works out download state and purchase status. An exception here is
						    // kept, stops the loop and is logged, so records after it are dropped
						    // while those already published stay. For example, a detached fragment
						    // has a null activity, so getActivity() fails here.
						    try {
						    	ContentResolver cr = getActivity().getContentResolver();
								// Installed packs are marked downloaded. Otherwise a pack with a
								// download handler registered under its shortname is marked
								// downloading, and any other pack keeps its default state.
								if (Imps.IsStickerInstalled(cr, item.shortname)) {
									item.state = ItemStoreItem.STATE_DOWNLOADED;
								} else {
									if (item.shortname != null && mApp.containDownloadStickerPackageHandler(item.shortname)) {
										item.state = ItemStoreItem.STATE_DOWNLOADING;
									}
								}
								
								// Purchase status is looked up only for items with a positive
								// cost; a result of 1 marks the item bought, and free items are
								// never marked.
								if (item.cost > 0) {
									int isBought = ImApp.getInstance().isStickerBought(api_key, item.id);
									if (isBought == 1) {
										item.isBought = true;
									}
								}
								
							    // Published only after the state and purchase checks, so the
							    // adapter never gets an item whose flags are unset.
							    publishProgress(item);
						    }catch(Exception e) {
						    	E = e;
						    	break;
						    }
						}	
					}catch(Exception e) {
						E = e;
					}
				}
				
				if (E != null) {
					DebugConfig.error("ItemStoreBestFragment", "XML Parsing Exception=", E);
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(ItemStoreItem... values) {
				super.onProgressUpdate(values);
				
				try {
					if (values != null && values.length > 0) {
						mNewPagerAdapter.addItem(values[0]);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Set before binding, so refreshList may rebind this pager from now on, even after
				// a failed load.
				bShowNewDataFinished = true;
				
				try {
					// Same success test as the banner load: a live connection and a record list
					// from the fetch.
					if (mApp.isNetworkAvailableAndConnected() && !mFailed) {
						mNewPagerProgressBar.setVisibility(View.GONE);
						
						mNewViewPager.setAdapter(mNewPagerAdapter);
						mNewPageIndicator.setViewPager(mNewViewPager);
						mNewPageIndicator.setSnap(true);
						
						mNewTxtError.setVisibility(View.GONE);
						mNewBtnRetry.setVisibility(View.GONE);
					}else {
						mNewPagerProgressBar.setVisibility(View.GONE);
						// On failure the list is cleared and the empty adapter is still bound, so
						// the indicator stays attached to the pager.
						mNewPagerAdapter.removeAll();
						
						mNewViewPager.setAdapter(mNewPagerAdapter);
						mNewPageIndicator.setViewPager(mNewViewPager);
						mNewPageIndicator.setSnap(true);
						
						mNewTxtError.setVisibility(View.VISIBLE);
						mNewBtnRetry.setVisibility(View.VISIBLE);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Same flow as showNewData with "orderby" set to "1". It fills the recommended adapter and
	 * uses its own finished flag and views.
	 */
	private void showRecommendedData() {
		new AsyncTask<Void, ItemStoreItem, Void>() {
			boolean mFailed = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// Blocks refreshList from rebinding the recommended pager until onPostExecute.
				bShowRecommendDataFinished = false;
				
				try {
					mRecommendViewPager.setAdapter(null);
					mRecommendPagerAdapter.removeAll();
					
					mRecommendProgressBar.setVisibility(View.VISIBLE);
					
					mRecommendTxtError.setVisibility(View.GONE);
					mRecommendBtnRetry.setVisibility(View.GONE);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		
			@Override
			protected Void doInBackground(Void... params) {
				HttpClient httpclient = null;
				Exception E = null;
				NodeList nl = null;
				
				try {
					httpclient = new DefaultHttpClient();
					HttpPost httppost;
					
					   httppost = new HttpPost(GlobalConstrants.GET_STICKER_LIST_URL);
					

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);  

					nameValuePairs.add(new BasicNameValuePair("apikey", api_key));
					nameValuePairs.add(new BasicNameValuePair("orderby", "1"));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

					HttpResponse response = httpclient.execute(httppost);
					
					String xmlString = EntityUtils.toString(response.getEntity());
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));
					
					Document doc = db.parse(inStream);
					
					nl = doc.getElementsByTagName("record");
				} catch (ClientProtocolException e) { 
				} catch (IOException e) {
				} catch (Exception e) {
				} finally {			
					if (httpclient != null) {
						if (httpclient.getConnectionManager() != null) {
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
				
				// Fetch or parse failure is the only thing that marks this load failed.
				mFailed = nl == null;
				if (nl != null) {
					try {
						Element element;
						for (int i = 0; i < nl.getLength(); i++) {
							ItemStoreItem item = new ItemStoreItem();
						    element = (Element) nl.item(i);
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("id");
						    	if (nodeList != null) {
						    		item.id = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("key");
						    	if (nodeList != null) {
						    		item.key = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("shortname");
						    	if (nodeList != null) {
						    		item.shortname = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("title");
						    	if (nodeList != null) {
						    		item.title = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("cost");
						    	if (nodeList != null) {
						    		item.cost = Float.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("scount");
						    	if (nodeList != null) {
						    		item.count = Integer.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("ownername");
						    	if (nodeList != null) {
						    		item.ownername = nodeList.item(0).getFirstChild().getNodeValue().trim();
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    try {
						    	NodeList nodeList = element.getElementsByTagName("start_date");
						    	if (nodeList != null) {
						    		item.startDate = Long.valueOf(nodeList.item(0).getFirstChild().getNodeValue().trim());
						    	}
						    } catch(Exception e) {
						    	e.printStackTrace();
						    }
						    
						    // A failure in the state or purchase lookup stops the loop, keeping
						    // the records already published.
						    try {
						    	ContentResolver cr = getActivity().getContentResolver();
								if (Imps.IsStickerInstalled(cr, item.shortname)) {
									item.state = ItemStoreItem.STATE_DOWNLOADED;
								} else {
									if (item.shortname != null && mApp.containDownloadStickerPackageHandler(item.shortname)) {
										item.state = ItemStoreItem.STATE_DOWNLOADING;
									}
								}
								
								// Purchase status is queried only for priced items, as in the
								// first list.
								if (item.cost > 0) {
									int isBought = ImApp.getInstance().isStickerBought(api_key, item.id);
									if (isBought == 1) {
										item.isBought = true;
									}
								}
								
							    publishProgress(item);
						    }catch(Exception e) {
						    	E = e;
						    	break;
						    }
						}	
					}catch(Exception e) {
						E = e;
					}
				}
				
				if (E != null) {
					DebugConfig.error("ItemStoreBestFragment", "showRecommendedData/XML Parsing Exception=", E);
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(ItemStoreItem... values) {
				super.onProgressUpdate(values);
				
				try {
					if (values != null && values.length > 0) {
						mRecommendPagerAdapter.addItem(values[0]);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Set before binding so later refreshList calls can rebind this pager.
				bShowRecommendDataFinished = true;
				
				try {
					if (mApp.isNetworkAvailableAndConnected() && !mFailed) {
						mRecommendProgressBar.setVisibility(View.GONE);
						
						mRecommendViewPager.setAdapter(mRecommendPagerAdapter);
						mRecommendPageIndicator.setViewPager(mRecommendViewPager);
						mRecommendPageIndicator.setSnap(true);
						
						mRecommendTxtError.setVisibility(View.GONE);
						mRecommendBtnRetry.setVisibility(View.GONE);
					}else {
						mRecommendProgressBar.setVisibility(View.GONE);
						mRecommendPagerAdapter.removeAll();
						// The emptied adapter is still bound on failure so the indicator and pager
						// stay paired.
						mRecommendViewPager.setAdapter(mRecommendPagerAdapter);
						mRecommendPageIndicator.setViewPager(mRecommendViewPager);
						mRecommendPageIndicator.setSnap(true);
						
						mRecommendTxtError.setVisibility(View.VISIBLE);
						mRecommendBtnRetry.setVisibility(View.VISIBLE);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			
		}.execute();
	}
	
	/**
	 * update current installing sticker pack status
	 * @param category
	 * @param state
	 * @throws Exception
	 */
	public void updateState(String category, int state) throws Exception{
		// Matches on shortname and updates only the first match in each list; items with no
		// shortname never match. Both lists are checked because the same pack can appear in both.
		List<ItemStoreItem> items = mNewPagerAdapter.getData();
		for (int i = 0; i < items.size(); i++) {
			ItemStoreItem item = items.get(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.state = state;
				break;
			}
		}
		
		List<ItemStoreItem> items2 = mRecommendPagerAdapter.getData();
		for (int i = 0; i < items2.size(); i++) {
			ItemStoreItem item = items2.get(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.state = state;
				break;
			}
		}
		
		// Rebinding shows the new state on pages already built; a list still loading is skipped
		// and picks up the change when its own load binds.
		refreshList();
	}
	
	/**
	 * Marks the first item with this shortname as bought in each list, then rebinds both pagers
	 * the same way updateState does.
	 */
	public void stickerBought(String category) {
		List<ItemStoreItem> items = mNewPagerAdapter.getData();
		for (int i = 0; i < items.size(); i++) {
			ItemStoreItem item = items.get(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.isBought = true;
				break;
			}
		}
		
		List<ItemStoreItem> items2 = mRecommendPagerAdapter.getData();
		for (int i = 0; i < items2.size(); i++) {
			ItemStoreItem item = items2.get(i);
			if (item != null && item.shortname != null && item.shortname.equals(category)) {
				item.isBought = true;
				break;
			}
		}
		
		// Without this rebind, pages already built would keep showing the item as not bought.
		refreshList();
	}
}
