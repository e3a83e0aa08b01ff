/*
 * Shows one store item, either a sticker package or a theme, held in the static item, and lets the
 * user download, apply, install or stop downloading it. onCreate fills the header, price and image
 * pager, then picks which button panel to show from the item's state and from whether the app
 * already holds a download handler for its shortname. Clicks start or cancel downloads through the
 * app object. A broadcast receiver then moves the progress panel forward and switches the button
 * when a download fails or succeeds. Applying a theme that is not installed installs its APK,
 * which may first send the user to security settings and resume in onActivityResult.
 */
package com.norvaro.pica.ui.itemstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.ui.itemstore.util.DetailPagerAdapter;
import com.norvaro.pica.ui.itemstore.util.DetailStickerGridAdapter;
import com.norvaro.pica.ui.itemstore.util.datamodel.ItemStoreItem;
import com.norvaro.pica.ui.mypage.PurchaseChipActivity;
import com.norvaro.pica.views.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

@SuppressLint("NewApi")
public class ItemStoreDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Read throughout onCreate and cleared to null in onDestroy, so it must be assigned before
	 * this activity is created; a null value makes onCreate finish at once.
	 */
	public static ItemStoreItem item = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_store_detail_view);
		
		mApp = (ImApp) getApplication();

		mRootView = findViewById(R.id.rootView);
		mImgFace = (ImageView) findViewById(R.id.imgFace);
		mTxtTitle = (TextView) findViewById(R.id.txtTitle);
		mTxtOwner = (TextView) findViewById(R.id.txtOwner);
		mBodyView = findViewById(R.id.bodyView);
		mBtnClose = (ImageView) findViewById(R.id.imgClose);
		mBtnDownload = (TextView) findViewById(R.id.btnDownload);
		mBtnBuy = findViewById(R.id.btnBuy);
		mBtnGift = findViewById(R.id.btnGift);
		mBtnSend = findViewById(R.id.btnSend);
		mTxtState = (TextView) findViewById(R.id.txtState);
		mTxtPrice = (TextView) findViewById(R.id.txtPrice);
		mImgPrice = (ImageView) findViewById(R.id.imgPriceIcon);
		mViewBtn = findViewById(R.id.layoutDownloadButton);
		mViewProgress = findViewById(R.id.layoutProgress);
		mTxtProgressAmount = (TextView) findViewById(R.id.txtProgressAmount);
		mTxtProgressPercent = (TextView) findViewById(R.id.txtProgressPercent);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mBtnProgressClose = findViewById(R.id.btnStopDownload);
		
		// All six clickable views share this activity as listener, and onClick tells them apart by
		// view id.
		mBtnClose.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		mBtnBuy.setOnClickListener(this);
		mBtnGift.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mBtnProgressClose.setOnClickListener(this);
		
		mAnimationSlideInFromBottom = AnimationUtils.loadAnimation(this, R.anim.details_slide_in_from_bottom);		
		mAnimationSlideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.details_slide_out_to_bottom);
		// The body slides in first; the root background colour is applied only when that animation
		// ends, so the dimmed backdrop appears once the panel is in place.
		mBodyView.setAnimation(mAnimationSlideInFromBottom);
		mAnimationSlideInFromBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}			
			@Override
			public void onAnimationRepeat(Animation arg0) {}			
			@Override
			public void onAnimationEnd(Animation arg0) {
				mRootView.setBackgroundColor(getResources().getColor(R.color.item_store_detail_bg_color));
			}
		});
		mAnimationSlideOutToBottom.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {}			
			@Override
			public void onAnimationRepeat(Animation arg0) {}			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Closing waits for the slide-out animation, and overridePendingTransition(0, 0)
				// suppresses the default exit animation so it does not play on top.
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		// Null placeholders leave the view empty while loading or on failure; RGB_565 uses 2 bytes
		// per pixel instead of ARGB_8888's 4.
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
		
		String strUrl = null;
		// Finishing here skips receiver registration, which is why onDestroy checks the receiver
		// for null before unregistering.
		if (item == null){
			finish();
		}
		else {
			strApiKey = ImApp.getInstance().api_key;
			if (strApiKey == null){
				finish();
			}
			else {
				if (item.shortname != null) {
					// For a theme with shortname "abc" the URL ends in "?shortname=abc&model=a";
					// stickers get only the shortname parameter.
					if (item.type == ItemStoreItem.TYPE_STICKER)
						strUrl = GlobalConstrants.GET_STICKER_MAIN_IMAGE_URL + "?shortname=" + item.shortname;
					else
						strUrl = GlobalConstrants.GET_THEME_MAIN_IMAGE_URL + "?shortname=" + item.shortname + "&model=a";
				}
				if (strUrl != null){
					ImageLoader.getInstance().displayImage(strUrl, mImgFace, options);
				}
				
				if (item.title != null){
					mTxtTitle.setText(item.title);
				}
				
				if (item.ownername != null){
					mTxtOwner.setText(item.ownername);
				}
				
				// A positive cost shows the price and its icon; a cost of zero or below hides both
				// and shows the free label instead.
				if (item.cost > 0){					
					mTxtState.setVisibility(View.GONE);
					mTxtPrice.setText(String.valueOf(item.cost));
				}
				else {
					mTxtPrice.setVisibility(View.GONE);
					mImgPrice.setVisibility(View.GONE);
					mTxtState.setText(getString(R.string.item_store_str_free));
				}
				
				pageIndicator = (CirclePageIndicator)findViewById(R.id.pagerIndicator);
				pageIndicator.bringToFront();
				
				pageAdapter = new DetailPagerAdapter(this);
				viewPager = (ViewPager)findViewById(R.id.viewPager);
				pageAdapter.setItem(item);
				viewPager.setAdapter(pageAdapter);				
				pageIndicator.setViewPager(viewPager);
				pageIndicator.setSnap(true);
				
				// The receiver is registered with a permission, so only broadcasts from senders
				// holding it are delivered; it is registered before the panel choice so progress
				// for a download already running reaches this screen.
				IntentFilter filter = new IntentFilter("file_up_down_load");
				mDownloadBroadcaseReceiver = new DownloadBroadcastReceiver();
		        this.registerReceiver(mDownloadBroadcaseReceiver, filter, com.norvaro.pica.Manifest.permission.IM_SERVICE, null);

				if (item.type == ItemStoreItem.TYPE_STICKER){
					// An existing handler for this shortname means a download is already running,
					// so the progress panel replaces the buttons.
					if (mApp.containDownloadStickerPackageHandler(item.shortname)){
						mViewProgress.setVisibility(View.VISIBLE);
						mViewBtn.setVisibility(View.GONE);
					}
					else {
						mViewProgress.setVisibility(View.GONE);
						
						// A downloaded sticker gets a white, disabled button; an unpaid priced one
						// swaps the download button for the buy button; otherwise the default
						// download button stays.
						if (item.state == ItemStoreItem.STATE_DOWNLOADED){
					    	if (Build.VERSION.SDK_INT >= 16)
					    		mBtnDownload.setBackground(getResources().getDrawable(R.drawable.item_store_view_white_btn));
					    	else
					    		mBtnDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_store_view_white_btn));
							mBtnDownload.setText(getResources().getString(R.string.item_store_str_downloaded));
							mBtnDownload.setTextColor(getResources().getColor(R.color.item_store_detail_downloaded_text_color));
							mBtnDownload.setEnabled(false);
						}
						else if (item.cost > 0 && !item.isBought){
							mBtnBuy.setVisibility(View.VISIBLE);
							mBtnDownload.setVisibility(View.GONE);
						}
						
						mViewBtn.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (mApp.containDownloadThemeHandler(item.shortname)){
						mViewProgress.setVisibility(View.VISIBLE);
						mViewBtn.setVisibility(View.GONE);
					}
					else {
						mViewProgress.setVisibility(View.GONE);
						mViewBtn.setVisibility(View.VISIBLE);
						
						if (item.state == ItemStoreItem.STATE_DOWNLOADED){
							// A downloaded theme counts as applied only when its package is
							// installed and its name equals the stored theme_name; otherwise the
							// button offers to apply it.
							PackageInfo pInfo = getPackageInfo();						
						    String themeName = mPref.getString("theme_name", null);
						    
							if (pInfo == null || themeName == null || !pInfo.packageName.equals(themeName)){
								mBtnDownload.setText(getResources().getString(R.string.item_store_str_apply));
							}
							else {
								if (Build.VERSION.SDK_INT >= 16)
									mBtnDownload.setBackground(getResources().getDrawable(R.drawable.item_store_view_white_btn));
								else
									mBtnDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_store_view_white_btn));
								mBtnDownload.setText(getResources().getString(R.string.item_store_str_applied));
								mBtnDownload.setTextColor(getResources().getColor(R.color.item_store_detail_downloaded_text_color));
								mBtnDownload.setEnabled(false);
							}	
						}
						else if (item.cost > 0 && !item.isBought){
							mBtnBuy.setVisibility(View.VISIBLE);
							mBtnDownload.setVisibility(View.GONE);
						}
					}
				}			
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish directly; the slide-out listener finishes
		// the activity when the animation ends.
		mBodyView.clearAnimation();
		mBodyView.setAnimation(mAnimationSlideOutToBottom);		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.imgClose:
			mBodyView.clearAnimation();
			mBodyView.setAnimation(mAnimationSlideOutToBottom);
			break;
		case R.id.btnDownload:
			if (item != null){
				if (item.type == ItemStoreItem.TYPE_STICKER){
					// A free item, or a paid one already bought, is downloaded; anything else goes
					// to buyItem, which only shows a toast.
					if (item.cost == 0 || (item.cost > 0 && item.isBought)){
						downLoadItem();
					}
					else {
						buyItem();
					}
				}
				else {
					if (item.state == ItemStoreItem.STATE_DOWNLOADED){
						// The button label is what decides here: the applied label set in onCreate
						// means the tap does nothing.
						if (!mBtnDownload.getText().toString().equals(getString(R.string.item_store_str_applied))){
							PackageInfo pInfo = getPackageInfo();				
							if (pInfo != null){
								// An installed theme is applied by storing its package name under
								// theme_name and asking the app to restart.
								mPref.putString("theme_name", pInfo.packageName);								
								mApp.restartAppSoon(this);
							}
							else {
								if (item.shortname != null){
									// A theme that is not installed is installed from its
									// downloaded file, e.g. shortname "abc" gives THEME_DIR_PATH +
									// "abc.apk".
									String filePath = GlobalConstrants.THEME_DIR_PATH + item.shortname + ".apk";
									installPackage(filePath);
								}
								else{
									GlobalFunc.showToast(this, R.string.alert_operation_failed, false); 
								}
							}
						}
					}
					else {
						downLoadItem();
					}
				}
			}
			break;
		case R.id.btnBuy:
			// Only sticker items are handled here; for themes a tap on the buy button does
			// nothing.
			if (item.type == ItemStoreItem.TYPE_STICKER){
				if (item.cost == 0 || (item.cost > 0 && item.isBought)){
					downLoadItem();
				}
				else {
					buyItem();
				}
			}
			break;
		case R.id.btnStopDownload:
			if (item != null){
				if (item.type == ItemStoreItem.TYPE_STICKER){
					// The panels reset only when the app reports that it removed a handler for
					// this shortname.
					if (mApp.deleteDownloadStickerPackageHandler(item.shortname)){						
						mViewBtn.setVisibility(View.VISIBLE);
						mViewProgress.setVisibility(View.GONE);
						item.state = ItemStoreItem.STATE_NORMAL;
					}
				}
				else {
					if (mApp.deleteDownloadThemeHandler(item.shortname)){
						mViewBtn.setVisibility(View.VISIBLE);
						mViewProgress.setVisibility(View.GONE);
						item.state = ItemStoreItem.STATE_NORMAL;
					}
				}
			}			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Panels switch and the bar resets to 0 only when the app call returns true; if it returns
	 * false or throws, the screen stays as it was.
	 */
	private void downLoadItem(){
		if (item.type == ItemStoreItem.TYPE_STICKER){			
			try {
				if (mApp.downloadStickerPackageHandler(item.title, item.shortname, strApiKey, item.key, item.count)){
					mViewBtn.setVisibility(View.GONE);
					mViewProgress.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(0);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		else {
			try {
				if (mApp.downloadThemeHandler(item.title, item.shortname, item.key)){
					mViewBtn.setVisibility(View.GONE);
					mViewProgress.setVisibility(View.VISIBLE);
					mProgressBar.setProgress(0);
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Paid items cannot be bought yet; this only shows a toast.
	 */
	private void buyItem(){
		GlobalFunc.showToast(this, R.string.payment_not_implemented, false);
	}
	
	/**
	 * mViewBtn and mViewProgress are shown one at a time: the button row when idle, the progress
	 * row while a download handler exists.
	 */
	ImApp mApp;
	View mRootView;
	View mBodyView;
	ImageView mBtnClose;
	ImageView mImgFace;
	TextView mTxtTitle;
	TextView mTxtOwner;
	TextView mBtnDownload;
	View mBtnBuy;
	View mBtnGift;
	View mBtnSend;
	View mViewBtn;
	View mViewProgress;
	DetailPagerAdapter pageAdapter;
	CirclePageIndicator pageIndicator;
	ViewPager viewPager;
	TextView mTxtState;
	TextView mTxtPrice;
	TextView mTxtProgressAmount;
	TextView mTxtProgressPercent;
	ProgressBar mProgressBar;
	ImageView mImgPrice;
	View mBtnProgressClose;
	DisplayImageOptions options;
	DetailStickerGridAdapter gridAdapter;
	String strApiKey;
	
	Animation mAnimationSlideInFromBottom;
	Animation mAnimationSlideOutToBottom;
	
	/**
	 * Set just before security settings are opened with request code 5, so onActivityResult can
	 * continue the install from apkFile.
	 */
	private boolean isReturnedFromSettings = false;
	DownloadBroadcastReceiver mDownloadBroadcaseReceiver = null;
	File apkFile = null;
	
	/**
	 * onActivityResult runs before onResume, so the flag is still true when the settings result
	 * arrives and is cleared only afterwards.
	 */
	protected void onResume() {
		super.onResume();
		
		if(isReturnedFromSettings){
			isReturnedFromSettings = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Starts the package installer for the file chosen by the last installPackage call
		// whatever resultCode is, without reading the setting again.
		if(isReturnedFromSettings && requestCode == 5 && apkFile != null){			
			Uri apkUri = Uri.fromFile(apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static item stops the next detail screen from seeing this one's item.
		item = null;
		if (mDownloadBroadcaseReceiver != null)
			unregisterReceiver(mDownloadBroadcaseReceiver);
	}

	/**
	 * Builds a package name from a fixed theme prefix plus the shortname; when that package is not
	 * installed the exception is caught and null is returned, as it is for a null shortname.
	 */
	private PackageInfo getPackageInfo(){
		PackageInfo pInfo = null;	
		if (item.shortname != null) {
			String packageName = "com.norvaro.picatalk.theme." + item.shortname;
			try {
				pInfo = getPackageManager().getPackageInfo(packageName, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		return pInfo;
	} 
	
	@SuppressLint("NewApi")
	public void installPackage(String filePath) {
		apkFile = null;
		
		if (filePath != null){
			apkFile = new File(filePath);
		}
		
		if (apkFile != null){
			try {	
				int res;
				
				// The unknown-sources setting lives in Settings.Secure below API 17 and in
				// Settings.Global from 17 on; a missing value reads as 0.
				if (Build.VERSION.SDK_INT < 17)
					res = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
				else
					res = Settings.Global.getInt(getContentResolver(), Settings.Global.INSTALL_NON_MARKET_APPS, 0);

				// Zero means installs from outside the store are not allowed, so a dialog offers
				// to open security settings instead of launching the installer.
				if (res == 0){
					final Dialog dlg = new Dialog(this);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.msgdialog);
					dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

					TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
					title.setText(R.string.alert);
					
					TextView msgTextView = (TextView) dlg.findViewById(R.id.msgcontent);
					msgTextView.setText(R.string.unknwon_resources_uncheck);
					
					Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
					if (dlg_btn_ok != null) {
						dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									
									dlg.dismiss();
									// The flag is set before the settings screen starts so it is
									// already true when onActivityResult runs.
									isReturnedFromSettings = true;
									Intent settingIntent = new Intent("android.settings.SECURITY_SETTINGS");
									startActivityForResult(settingIntent, 5);
									
								} catch (Exception e) {
								}
							}
						});
					}
					
					Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
					if (dlg_btn_cancel != null){
						dlg_btn_cancel.setVisibility(View.VISIBLE);
						dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									dlg.dismiss();
								} catch (Exception e) {
								}
							}
						});
					}
					// The dialog can be closed only through its buttons.
					dlg.setCanceledOnTouchOutside(false);
					dlg.setCancelable(false);
					dlg.show();
				}
				else {
					// The installer is started for the APK file URI; FLAG_ACTIVITY_NEW_TASK runs
					// it as a separate task.
					Uri apkUri = Uri.fromFile(apkFile);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}	
				
			} catch (Exception e) {
				GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
			}
		}		
	}
	
	/**
	 * Each message kind is matched by prefix of the msg extra; content carries the shortname first
	 * and, for progress, written and total byte counts as strings.
	 */
	public class DownloadBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action == null){return;}
			
			if (action.equals("file_up_down_load")) {	
				String str = intent.getStringExtra("msg");
				String[] params = intent.getStringArrayExtra("content");
				// Messages without msg are dropped; a missing or short content array throws inside
				// each branch and is caught there.
				if (str == null){return;}
				
				if (str.startsWith("STICKERPACKAGEDOWNLOADPROGRESS")) {
					try {
						// Broadcasts for other items are ignored by comparing the first content
						// entry with this item's shortname.
						if (params[0].equals(item.shortname)){
							// Progress is shown only while the app still holds a handler, so
							// updates arriving after the user stopped the download do not reopen
							// the progress row.
							if (mApp.containDownloadStickerPackageHandler(item.shortname)) {
								int nWritten = Integer.valueOf(params[1]);
								int nTotal = Integer.valueOf(params[2]);
								mTxtProgressAmount.setText(String.valueOf(nWritten/1024) + "kb/" + String.valueOf(nTotal/1024) + "kb");
								// The long cast keeps written * 100 from overflowing int, e.g.
								// 30,000,000 * 100 exceeds 2,147,483,647. Example: 512000 of
								// 2048000 bytes shows "500kb/2000kb" and 25%. A total of 0 throws
								// ArithmeticException, which the catch absorbs.
								int nPercent = (int) ((long) nWritten * 100 / nTotal);
								mTxtProgressPercent.setText(String.valueOf(nPercent) + "%");
								mProgressBar.setProgress(nPercent);
								item.state = ItemStoreItem.STATE_DOWNLOADING;
							}
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (str.startsWith("STICKERPACKAGEDOWNLOADFAILED")) {
					try {						
						if (params[0].equals(item.shortname)){
							// On failure the labels reset and the buttons return with state
							// NORMAL, so download can be tapped again.
							mTxtProgressAmount.setText("0" + "/0");
							mTxtProgressPercent.setText("0" + "%");
							mViewBtn.setVisibility(View.VISIBLE);
							mViewProgress.setVisibility(View.GONE);
							item.state = ItemStoreItem.STATE_NORMAL;
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (str.startsWith("STICKERPACKAGEDOWNLOADSUCCESS")) {
					try {						
						if (params[0].equals(item.shortname)){
							mTxtProgressAmount.setText("0" + "/0");
							mTxtProgressPercent.setText("0" + "%");
							mViewBtn.setVisibility(View.VISIBLE);
							mViewProgress.setVisibility(View.GONE);
							item.state = ItemStoreItem.STATE_DOWNLOADED;
							
					    	// A finished sticker gets the same white, disabled downloaded button
					    	// as in onCreate.
					    	if (Build.VERSION.SDK_INT >= 16)
					    		mBtnDownload.setBackground(getResources().getDrawable(R.drawable.item_store_view_white_btn));
					    	else
					    		mBtnDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_store_view_white_btn));
							mBtnDownload.setText(getResources().getString(R.string.item_store_str_downloaded));
							mBtnDownload.setTextColor(getResources().getColor(R.color.item_store_detail_downloaded_text_color));
							mBtnDownload.setEnabled(false);
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (str.startsWith("THEMEDOWNLOADPROGRESS")) {
					try {
						if (params[0].equals(item.shortname)){
							if (mApp.containDownloadThemeHandler(item.shortname)) {
								int nWritten = Integer.valueOf(params[1]);
								int nTotal = Integer.valueOf(params[2]);
								mTxtProgressAmount.setText(String.valueOf(nWritten/1024) + "kb/" + String.valueOf(nTotal/1024) + "kb");
								int nPercent = (int) ((long) nWritten * 100 / nTotal);
								mTxtProgressPercent.setText(String.valueOf(nPercent) + "%");
								mProgressBar.setProgress(nPercent);
								item.state = ItemStoreItem.STATE_DOWNLOADING;
							}
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (str.startsWith("THEMEDOWNLOADFAILED")) {
					try {
						if (params[0].equals(item.shortname)){
							mTxtProgressAmount.setText("0" + "/0");
							mTxtProgressPercent.setText("0" + "%");
							mViewBtn.setVisibility(View.VISIBLE);
							mViewProgress.setVisibility(View.GONE);
							item.state = ItemStoreItem.STATE_NORMAL;
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else if (str.startsWith("THEMEDOWNLOADSUCCESS")) {
					try {						
						if (params[0].equals(item.shortname)){
							mTxtProgressAmount.setText("0" + "/0");
							mTxtProgressPercent.setText("0" + "%");
							mViewBtn.setVisibility(View.VISIBLE);
							mViewProgress.setVisibility(View.GONE);
							item.state = ItemStoreItem.STATE_DOWNLOADED;
							
					    	// A finished theme instead gets an enabled green apply button; the
					    	// next tap takes the downloaded-state branch in onClick and applies or
					    	// installs it.
					    	if (Build.VERSION.SDK_INT >= 16)
					    		mBtnDownload.setBackground(getResources().getDrawable(R.drawable.item_store_view_green_btn));
					    	else
					    		mBtnDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_store_view_green_btn));
							mBtnDownload.setText(getResources().getString(R.string.item_store_str_apply));
							mBtnDownload.setTextColor(getResources().getColor(R.color.white));
							mBtnDownload.setEnabled(true);
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}       
	}
	
	/**
	 * Builds a confirm dialog saying there are not enough chips; OK dismisses it and opens the
	 * chip purchase screen.
	 */
	private void showErrorMessage(int nType) throws Exception{
		
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		TextView title = (TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(R.string.confirm);
		
		TextView msgTextView = (TextView) dlg.findViewById(R.id.msgcontent);
		msgTextView.setText(R.string.confirm_chip_not_enough_charge);
		
		Button dlg_btn_ok = (Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();					
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent intent = new Intent(ItemStoreDetailActivity.this, PurchaseChipActivity.class);
				ItemStoreDetailActivity.this.startActivity(intent);				
			}
		});		
		
		// Only type 2 adds a cancel button; with any other value OK is the only way out, since the
		// dialog cannot be cancelled otherwise.
		if (nType == 2){
			Button dlg_btn_cancel = (Button) dlg.findViewById(R.id.btn_cancel);
			dlg_btn_cancel.setVisibility(View.VISIBLE);
			dlg_btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
		}
		
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		// The dialog is not shown once the activity is finishing, since its window is going away.
		if (!isFinishing())
			dlg.show();
	}
}
