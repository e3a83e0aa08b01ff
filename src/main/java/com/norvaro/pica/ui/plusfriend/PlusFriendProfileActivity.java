/*
 * Shows a profile screen for one plus-friend entry that callers hand over through the static
 * plusFriendItem field before starting the activity; onDestroy clears that field. onCreate builds
 * the views, renders the item at once through setProfileInfo and, if the item is not yet marked
 * loaded, fetches fuller details in the background and renders again. The main button depends on
 * isFriend. For a non-friend it posts a follow request and, on a "Y" reply, stores the entry
 * locally and queues a first-message query. For a friend it opens a chat session. The header pager
 * shows image_count cover images, read from the avatar directory when a cached file exists and
 * otherwise fetched through the image loader.
 */
package com.norvaro.pica.ui.plusfriend;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.AndroidUtility;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.app.im.IChatSession;
import com.norvaro.pica.app.im.IChatSessionManager;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.BaseActivity;
import com.norvaro.pica.ui.ChatRoomActivity;
import com.norvaro.pica.ui.plusfriend.datamodel.PlusFriendItem;
import com.norvaro.pica.util.XmlParser;
import com.norvaro.pica.views.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class PlusFriendProfileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Shared by reference, not copied: the background tasks write into this same object while
	 * setProfileInfo and the adapter read it, so each task compares userid with the id it captured
	 * before it touches the screen.
	 */
	public static PlusFriendItem plusFriendItem = null;
	
	DisplayImageOptions options;
    ImagePagerAdapter mImageAdapter;
    
	TextView mTxtFollowers;
	TextView mTxtPhoneNumber;
	TextView mTxtStatus;
	
	TextView mBtnAddFriend;
	
	CirclePageIndicator mViewPageIndicator;
	
	View mBtnVisitHome;
	
    ViewPager headerPager;
    LayoutInflater mLayoutInflater;
    
    private MainProgress mProgressDialog;

	private int REQUEST_CODE_HOME_ACTIVITY = 1017;
	
	/**
	 * Read once in onCreate and sent with every follow or unfollow POST.
	 */
	private String strApiKey = null;
    
	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add content,
		// and this overlay feature is requested only on API 11 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.plus_friend_profile_activity);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);

		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.plus_friend_top_gradient));
		
		// With no item there is nothing to show, so the view fields stay null after finish();
		// onDestroy allows for that.
		if(plusFriendItem == null){
			finish();
		} else {
			mProgressDialog = new MainProgress(this);
			mProgressDialog.setMessage("");
			
			mLayoutInflater = getLayoutInflater();
			
			// These options are used only for remote cover loads: images are cached in memory and
			// on disk, scaled exactly, decoded as RGB_565 and faded in over 200 ms.
			options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(null).showImageOnFail(null).resetViewBeforeLoading(true)
				.cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(200))
				.build();
	       
			headerPager = (ViewPager)findViewById(R.id.viewPager);
			mViewPageIndicator = (CirclePageIndicator)findViewById(R.id.pagerIndicator);
			mImageAdapter = new ImagePagerAdapter();
			
			mViewPageIndicator.setCircleIntervalTimes(3);
			mViewPageIndicator.setRadius(AndroidUtility.dp(4));
			mViewPageIndicator.setFillColor(getResources().getColor(R.color.white));
			mViewPageIndicator.setStrokeColor(getResources().getColor(R.color.white));
			mViewPageIndicator.setStrokeWidth(AndroidUtility.dp(2));
			mViewPageIndicator.setPageColor(getResources().getColor(R.color.transparent));
			mViewPageIndicator.setSnap(true);
			
			mTxtFollowers = (TextView)findViewById(R.id.txtFollowers);
			mTxtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
			mTxtStatus = (TextView)findViewById(R.id.txtStatus);
			
			mBtnVisitHome = findViewById(R.id.btnVisitHome);
			mBtnAddFriend = (TextView)findViewById(R.id.btnAddFriend);
			
			mBtnVisitHome.setOnClickListener(this);
			mBtnAddFriend.setOnClickListener(this);

			strApiKey = ImApp.getInstance().api_key;
			
			setActionBarTitle(plusFriendItem.display_name!=null?plusFriendItem.display_name:getResources().getString(R.string.str_unknown));

			// Renders whatever the item already holds, so the screen is filled before any server
			// data arrives.
			setProfileInfo();
			
			// An item not yet marked isLoaded needs a server fetch; without a server login the
			// screen shows a network error and closes instead of keeping partial data.
			if(!plusFriendItem.isLoaded){
				if(!ImApp.getInstance().isServerLogined()){
					GlobalFunc.showToast(this, R.string.network_error, false);
					finish();
				} else {
					loadPicaStarInfo();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void startChat(){
		// A missing preference yields -1, so no chat is attempted. Any exception from the session
		// manager shows a network error toast and the screen stays open.
		long mProviderId = mPref.getLong("PicaProviderID", -1);
		if (mProviderId >= 0) {
			IImConnection conn = mApp.getConnection(mProviderId);
            if (conn != null) {
				try {
					IChatSessionManager manager = conn.getChatSessionManager();
					if (manager != null) {
						String userAddr = plusFriendItem.userid + "@" + GlobalConstrants.server_domain;
						// An existing session for this address is reused, and a new one is created
						// only when none exists.
						IChatSession session = manager.getChatSession(userAddr);
						if (session == null) {
							session = manager.createChatSession(userAddr);
						}
						
						if (session != null) {    							
				            Intent i = new Intent(PlusFriendProfileActivity.this, ChatRoomActivity.class);
				            i.putExtra("chatContactId", session.getId());
				            i.putExtra("contactName", userAddr);
				            i.putExtra("nickname", plusFriendItem.display_name);
				            i.putExtra("providerId", mProviderId);
				            startActivity(i);
				            
				            // Reports success to the caller and closes the profile once the chat
				            // screen has been started.
				            setResult(RESULT_OK);
				            finish();
				        }
					}
				} catch (Exception e) {
					GlobalFunc.showToast(this, R.string.network_error, false);
				}
			}
		}
	}
	
	/**
	 * Posts a follow request (isAdd true) or an unfollow request on a worker thread while the
	 * progress dialog shows. doInBackground returns true only when the reply parses to a map with
	 * code "Y", the shared item still has the captured userid and the local database update
	 * succeeds; for a follow, the first-message query is queued only when the connection check
	 * passes. Any exception yields false, and
	 * onPostExecute then only dismisses the dialog.
	 */
	private void addFriend(final boolean isAdd){
		// The id is captured before the request, so a reply that arrives after the static item was
		// replaced or cleared is not applied to a different entry.
		final String fuserid = (plusFriendItem!=null?plusFriendItem.userid:null);
		
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				mProgressDialog.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient httpclient = null;
				
				try {
					httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(isAdd?GlobalConstrants.FOLLOW_PICA_STAR:GlobalConstrants.UNFOLLOW_PICA_STAR);

		            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		            nameValuePairs.add(new BasicNameValuePair("apikey", strApiKey));
		            nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(plusFriendItem.userid)));
		            // Sends a form body of two fields, apikey and id, encoded as UTF-8.
		            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		            HttpResponse response = httpclient.execute(httppost);
		            
	    			HttpEntity entity = response.getEntity();
                    String strInputStream= EntityUtils.toString(entity);
                    
                	Map<String, String> mapTemp = XmlParser.parseXmlToMap(strInputStream);
                	if (mapTemp != null) {
    	            	try {
    		            	String codeResult = mapTemp.get("code");
    		            	
    		            	if(codeResult.equals("Y")){
    		            		// If the activity was destroyed, the static item is null here; the
    		            		// resulting exception is caught below and the task returns false.
    		            		if(plusFriendItem.userid.equals(fuserid)){
    		            			if(addFriendToLocal(isAdd)){
    		            				if(isAdd){
    		    	            			// The default here is 0, not the -1 that startChat
    		    	            			// uses, so a missing preference still looks up a
    		    	            			// connection.
    		    	            			long mProviderId = mPref.getLong("PicaProviderID", 0);
    		    	            			IImConnection conn = mApp.getConnection(mProviderId);
    		    	            			
    		    	            			try {
    		    	            				// Skips the query unless the connection exists and
    		    	            				// reports state 2. An exception from getState is
    		    	            				// only logged, and the query is still queued.
    		    	            				if(conn==null||conn.getState()!=2) return true;
    		    	            			} catch(Exception e) {
    		    	            				e.printStackTrace();
    		    	            			}
    		    	            			
    		    	            			DownloadData downdata = DownloadData.getInstance(conn , PlusFriendProfileActivity.this);
    		    	            			Map<String, String> inParams = new HashMap<String, String>();
    		    	            			inParams.put("class", "picastar");
    		    	            			inParams.put("cmd", "first_message");
    		    	            			inParams.put("id", plusFriendItem.userid);
    		    	            			
    		    	            			downdata.setQuery(GlobalFunc.mapToStringArray(inParams));
    		    	            			
    		    	            			return true;
    		            				} else 
    		            					return true;
    		            			} else
    		            				return false;
    		            		}
    		            	}
    		            } catch (Exception e){
    		            	e.printStackTrace();
    		            }
                	}
	            } catch (ClientProtocolException e) {
	            } catch (IOException e) {
	            } catch (Exception e) {
	            } finally {
	                // A new client is made for each call, so its connection manager is shut down
	                // on every exit path, including the returns inside the try.
	                if(httpclient!=null&&httpclient.getConnectionManager()!=null){
	                	httpclient.getConnectionManager().shutdown();
	                }
	            }
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				mProgressDialog.dismiss();
				
				// True arrives only after isFriend has changed, so the redraw switches the button
				// label and status line.
				if(result){
					setProfileInfo();
				}
			}
		};
		
		task.execute();
	}
	
	/**
	 * Runs on the worker thread from addFriend. isFriend is flipped only when the database call
	 * succeeds, and notification 70001 (add) or 70000 (remove) is then posted with the userid as
	 * its argument.
	 */
	private boolean addFriendToLocal(boolean isAdd){
		if(isAdd){
			if(ImApp.getInstance().addPicaStarToDB(plusFriendItem)){
				plusFriendItem.isFriend = true;
				NotificationCenter.getInstance().postNotificationName(70001, plusFriendItem.userid);
				
				return true;
			} else {
				return false;
			}
		} else {
			if(ImApp.getInstance().removePicaStarFromDB(plusFriendItem)){
				plusFriendItem.isFriend = false;
				NotificationCenter.getInstance().postNotificationName(70000, plusFriendItem.userid);
				
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Fetches details with getPicaStarInfo(fuserid, true) on a worker thread. Only description,
	 * phone number, image count, follower count and website are copied into the shared item, which
	 * is then marked loaded; display name, isFriend and the messages keep their values.
	 */
	private void loadPicaStarInfo(){
		final String fuserid = (plusFriendItem!=null?plusFriendItem.userid:null);
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// This local variable shadows the static field, so the static one has to be named
				// through the class in this method.
				PlusFriendItem plusFriendItem = ImApp.getInstance().getPicaStarInfo(fuserid, true);
				
				// Copies only when both items exist and the shared item still has the requested
				// id; a null result leaves isLoaded false.
				if(PlusFriendProfileActivity.plusFriendItem!=null&&plusFriendItem!=null&&
						PlusFriendProfileActivity.plusFriendItem.userid.equals(fuserid)){
					PlusFriendProfileActivity.plusFriendItem.description = plusFriendItem.description;
					PlusFriendProfileActivity.plusFriendItem.phone_number = plusFriendItem.phone_number;
					PlusFriendProfileActivity.plusFriendItem.image_count = plusFriendItem.image_count;
					PlusFriendProfileActivity.plusFriendItem.follow_count = plusFriendItem.follow_count;
					PlusFriendProfileActivity.plusFriendItem.website = plusFriendItem.website;

					PlusFriendProfileActivity.plusFriendItem.isLoaded = true;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				try {
					// After destruction the static item is null, and the exception is caught here
					// so that no view is touched.
					if(plusFriendItem.userid.equals(fuserid))
						setProfileInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		task.execute();
	}
	
	/**
	 * Must run on the UI thread. Friends get status_message and the chat label; others get
	 * induce_message and the add label. A null field shows as the text "null" because
	 * String.valueOf(Object) produces it.
	 */
	private void setProfileInfo(){
		mTxtFollowers.setText(String.valueOf(plusFriendItem.follow_count));
		mTxtPhoneNumber.setText(String.valueOf(plusFriendItem.phone_number));
		
		if(plusFriendItem.isFriend){
			mTxtStatus.setText(String.valueOf(plusFriendItem.status_message));
			mBtnAddFriend.setText(getResources().getString(R.string.action_one_chat));
			
			// The friend entry is written to the database again on every refresh of a friend's
			// profile.
			ImApp.getInstance().addPicaStarToDB(plusFriendItem);
		} else {
			mBtnAddFriend.setText(getResources().getString(R.string.str_add_friend));
			mTxtStatus.setText(String.valueOf(plusFriendItem.induce_message));
		}
		
		// Setting the adapter again makes the pager rebuild its pages after image_count changes,
		// for example from 0 to 3 after loadPicaStarInfo. With zero images no adapter is attached
		// at all.
		if(mImageAdapter.getCount() > 0){
			headerPager.setAdapter(null);
			headerPager.setAdapter(mImageAdapter);
			mViewPageIndicator.setViewPager(headerPager);
		}
		
	}

	@Override
	public void onClick(View arg0) {
		// addFriend is called only from here and always with true, so this screen never posts an
		// unfollow.
		if(arg0.getId() == R.id.btnAddFriend){
			if(plusFriendItem != null){
				if(plusFriendItem.isFriend){
					startChat();
				} else {
					addFriend(true);
				}
			}
		} else if(arg0.getId() == R.id.btnVisitHome){
			// Hands the same item object to the home screen through its static field, then closes
			// this one; onDestroy clears only this class's field.
			PlusFriendHomeActivity.plusFriendItem = plusFriendItem;
			
			Intent intent = new Intent(this, PlusFriendHomeActivity.class);
			startActivityForResult(intent, REQUEST_CODE_HOME_ACTIVITY);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// the pager is not created when the activity finishes early in onCreate
		if(headerPager != null){
			headerPager.setAdapter(null);
		}
		plusFriendItem = null;
	}
	
	/**
	 * Has no backing list: the page count comes from image_count, and page n shows cover number
	 * n+1.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return plusFriendItem.image_count;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = mLayoutInflater.inflate(R.layout.plus_friend_profile_cover_image_pager_item, view, false);
			assert imageLayout != null;
			
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			// For example, position 0 for userid "abc" gives AVATAR_DIR_PATH + "abc_cover_1".
			String filePath = GlobalConstrants.AVATAR_DIR_PATH + plusFriendItem.userid + "_cover_" + String.valueOf(position+1);
			File file = new File(filePath);
			
			if(file.exists()){				
				// A cached file is shown through the loader's local path prefix with default
				// options. Otherwise the key "userid,number", such as "abc,1", is passed with the
				// cover options.
				ImageLoader.getInstance().displayImage(GlobalConstrants.IMAGE_LOADER_DIR_PATH + "Avatars/" + plusFriendItem.userid + "_cover_" + String.valueOf(position+1), imageView);	
			} else {
				ImageLoader.getInstance().displayImage(plusFriendItem.userid + "," + String.valueOf(position+1), imageView, options);
			}

			// The page root is returned as the key object, and isViewFromObject matches it by
			// equality.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * No page state is saved or restored, so pages are rebuilt from the shared item after
		 * recreation.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
	}
}
