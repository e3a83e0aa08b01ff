/*
 * Lets the user shake the phone to look up a nearby user and offer a friend request. onCreate
 * reads the provider and account ids from preferences, opens a connection if none exists, and
 * builds a shake detector whose callback is findShake; the detector only receives accelerometer
 * events between onResume and onPause. findShake checks login, location and connection state,
 * sends a "shake" query, swaps the first layout for a spinning loading layout, and posts
 * showShakeResult four seconds later. showShakeResult fetches the found users and shows the first
 * one in the result layout, or returns to the first layout. The three layouts are switched only by
 * visibility, and the shaked flag stops a second shake from starting while one is in progress.
 */
package com.norvaro.pica.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.IImConnection;
import com.norvaro.pica.app.im.engine.Contact;
import com.norvaro.pica.app.im.provider.Imps;
import com.norvaro.pica.global.DownloadData;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.ShakeDetector;
import com.norvaro.pica.views.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShakeActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Stays -1 until onCreate reads it from preferences; it is used to look up the connection and
     * is handed to the friend-request screen.
     */
    long mProviderId = -1;
    long mAccountId = -1;
    
    private ShakeDetector mShakeDetector;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    
    View mLayoutFirst;
    View mLayoutLoading;
    View mLayoutResult;
    CircularImageView mProfileImg;
    TextView mTxtName;
    TextView mTxtDistance;
    ImageView mImageGender;
    TextView mTxtRequestFriend;
    TextView mTxtCancel;
    ImageView mImgLoading;
    Animation animationAppear;
    /**
     * Set while a shake is being handled. Every early exit in findShake clears it, and so does the
     * delayed result task, so shakes during the four-second wait are ignored.
     */
    boolean shaked = false;
    /**
     * Runs the delayed result task; onDestroy clears its queue so the task cannot touch the views
     * after the activity is gone.
     */
    private final Handler mHandler = new Handler();
    
    List<Contact> resultFriendList = new ArrayList<Contact>();
    
    /**
     * First contact of the latest result, or null when the search found nobody; the profile image
     * click and the friend-request button both read it.
     */
    Contact shakeUser;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shake);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.shake_title));
		
		mProviderId = mPref.getLong("PicaProviderID", -1);
		mAccountId = mPref.getLong("PicaAccountID", -1);
		
		// A connection is created only when none exists and both stored ids are positive; a
		// failure is printed and the activity carries on.
		IImConnection conn = mApp.getConnection(mProviderId);
		if (conn == null) {
			if (mAccountId > 0L && mProviderId > 0L) {
				try {	
					mApp.createConnection(mProviderId, mAccountId);
				} catch (Exception e) {
					e.printStackTrace();
				}	   			
			}
		} 
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector
				.setOnShakeListener(new ShakeDetector.OnShakeListener() {

					@Override
					public void onShake() {
						findShake();
					}
				});
		
		// Clears any earlier result list before the screen is shown.
		showShakeit();
		
		mProfileImg = (CircularImageView)findViewById(R.id.imgProfile);
		mTxtName = (TextView)findViewById(R.id.txt_name);
		mTxtDistance = (TextView)findViewById(R.id.txt_distance);
		mImageGender = (ImageView)findViewById(R.id.txt_gender);
		mTxtRequestFriend = (TextView)findViewById(R.id.btn_request_friend);
		mTxtCancel = (TextView)findViewById(R.id.txt_profile_cancel);
		mLayoutFirst = findViewById(R.id.shake_bg);
		mLayoutLoading = findViewById(R.id.shaking_layout);
		mLayoutResult = findViewById(R.id.layout_result);
		
		// Starts with only the first layout visible; the loading and result layouts appear after a
		// shake.
		mLayoutFirst.setVisibility(View.VISIBLE);
		mLayoutLoading.setVisibility(View.GONE);
		mLayoutResult.setVisibility(View.GONE);
		
		mTxtRequestFriend.setOnClickListener(this);
		mTxtCancel.setOnClickListener(this);
		mProfileImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMiniProfile(shakeUser);
			}
		});
		
		mImgLoading = (ImageView)findViewById(R.id.imgLoading);
		animationAppear = AnimationUtils.loadAnimation(this, R.anim.view_appear_alpha);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void showShakeit() {
		if (resultFriendList == null) {
			resultFriendList = new ArrayList<Contact>();
		}
		resultFriendList.clear();
	}
	
	public void findShake() {
		if (!mApp.isServerLogined()) {
			GlobalFunc.showToast(this, R.string.network_error, false);
		} else {
			// Rejects a shake that arrives while an earlier one is still waiting for its result.
			if (shaked) {
				return;
			}
			shaked = true;
			// Without a location, ask the user to enable it.
			Location location = mApp.getLastLocation();
			if (location == null) {
				shaked = false;
				GlobalFunc.enableLocation(this);
			} else {
				IImConnection conn = mApp.getConnection(mProviderId);
				if (conn != null) {
					try {
						// Only connection state 2 lets the shake continue. If getState throws, the
						// exception is printed and the query is still sent.
						if (conn.getState() != 2) {
							shaked = false;
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					shaked = false;
					return;
				}
				
				DownloadData downdata = DownloadData.getInstance(conn, this);
				Map<String, String> inParams = new HashMap<String, String>();
		        // The key-value pairs are flattened into a string array that becomes the query for
		        // the server.
		        inParams.put("class", "inform");
		        inParams.put("cmd", "shake");
		        downdata.setQuery(GlobalFunc.mapToStringArray(inParams));
				// The loading view, spinner, vibration and delayed result are only started when
				// the first layout is still visible. A shake while the result layout is showing
				// sends the query and clears shaked again.
				if (mLayoutFirst.getVisibility() != View.GONE) {
					mLayoutFirst.setVisibility(View.GONE);
					mLayoutLoading.startAnimation(animationAppear);
					mLayoutLoading.setVisibility(View.VISIBLE);
					
					mImgLoading.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					int width = mImgLoading.getMeasuredWidth();
					int height = mImgLoading.getMeasuredHeight();
					
					// Pivot values are absolute pixels, so a 48x48 image spins around (24, 24),
					// its centre.
					RotateAnimation animation = new RotateAnimation(0, 360, width / 2, height / 2);
					animation.setRepeatCount(Animation.INFINITE);
					animation.setDuration(1000);
					animation.setInterpolator(new LinearInterpolator());
					mImgLoading.setAnimation(animation);
					
					Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
					// Vibrates for 200 ms with no start delay; the repeat index -1 plays the
					// pattern once.
					long[] pattern = { 0, 200L, 0 };
					v.vibrate(pattern, -1);
					
					// After 4000 ms the result is shown and shaked is cleared, which allows the
					// next shake.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							showShakeResult();
							shaked = false;
						}
					}, 4000);
				} else {
					shaked = false;
				}
			}
		}
	}
	
	private void showShakeResult() {
		if (mProviderId > 0L) {
			IImConnection conn = mApp.getConnection(mProviderId);
			if (conn == null) {
				mLayoutLoading.setVisibility(View.GONE);
				mLayoutFirst.setVisibility(View.VISIBLE);
				GlobalFunc.showToast(this, R.string.service_error, false);
			} else {
				Location location = mApp.getLastLocation();
				if (location == null) {
					mLayoutLoading.setVisibility(View.GONE);
					mLayoutFirst.setVisibility(View.VISIBLE);
					GlobalFunc.enableLocation(this);
				} else {
					try {
						// Asks the find-friend manager for "Shake" matches near the current
						// latitude and longitude, both passed as strings.
						resultFriendList = conn.getFindFriendManager().getFindedFriends("Shake", null,
								String.valueOf(location.getLatitude()),
								String.valueOf(location.getLongitude()));
						
						if (!resultFriendList.isEmpty()) {
							// Only the first contact in the list is shown; the rest are kept in
							// resultFriendList and not displayed.
							Contact contact = resultFriendList.get(0);
							String sAddress = contact.getAddress().getAddress();
							ImageLoader.getInstance().displayImage(sAddress, mProfileImg, mApp.avatar_imageloader_options);
                    		// Runs before the name is set, so a stored nickname replaces the
                    		// server name for display.
                    		checkContactType(sAddress, contact);
                    		
							shakeUser = contact;

							// An empty name falls back to the part of the address before "@", so
							// "user1@host" shows as "user1".
							if (shakeUser.getName() != null && shakeUser.getName().equals("")) {
								String[] avatarArr = shakeUser.getAddress().getAddress().split("@");
								try {
									mTxtName.setText(avatarArr[0]);
								} catch (Exception e) {
								}
							} else {
								mTxtName.setText(shakeUser.getName());
							}
							mTxtDistance.setText(showDistance(shakeUser.getDistance()));
							mImageGender.setVisibility(View.VISIBLE);
							mTxtRequestFriend.setVisibility(View.VISIBLE);
							
							String gender = shakeUser.getGender();
							if (gender == null) {
								mImageGender.setImageDrawable(null);
							} else if (gender.equals("Female")) {
								mImageGender.setImageDrawable(getResources().getDrawable(R.drawable.female_icon));
							} else if (gender.equals("Male")) {
								mImageGender.setImageDrawable(getResources().getDrawable(R.drawable.male_icon));
							} else {
								mImageGender.setImageDrawable(null);
							}
							mLayoutLoading.setVisibility(View.GONE);
							mLayoutResult.startAnimation(animationAppear);
							mLayoutResult.setVisibility(View.VISIBLE);
						} else {
							shakeUser = null;
							mLayoutLoading.setVisibility(View.GONE);
							mLayoutFirst.startAnimation(animationAppear);
							mLayoutFirst.setVisibility(View.VISIBLE);
							mLayoutResult.setVisibility(View.GONE);
							
							GlobalFunc.showToast(this, R.string.noshake, false);
						}
					} catch (Exception e) {
						mLayoutFirst.startAnimation(animationAppear);
						mLayoutFirst.setVisibility(View.VISIBLE);
						mLayoutLoading.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	private void checkContactType(String address, Contact contact) {
		// Looks up the local contact whose username equals the address and reads only the first
		// matching row.
		Cursor cursor = getContentResolver().query(Imps.Contacts.CONTENT_URI, new String[] { "subscriptionType", "nickname", "subscriptionMessage" }, "username=?", new String[] { String.valueOf(address) }, null);
		if (cursor != null && cursor.moveToFirst()) {
			int sub_type = cursor.getInt(0);
			String nickName = cursor.getString(1);
			String greeting = cursor.getString(2);
			contact.sub_type = sub_type;
			
			// A greeting is copied only for type 3; a non-null nickname replaces the name.
			if (sub_type == 3) {				
				contact.setGreeting(greeting);
			}
			if(nickName!=null) contact.setName(nickName);
		} else {
			// With no local row, the contact is treated as type 0, which the request button lets
			// through.
			contact.sub_type = 0;
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Treats the input as metres and rounds it up to the next step. 250 gives iDis 2, so "300m";
	 * 999 gives 9, so "1000m"; 1000 gives 10 and goes to the km branch, so "2km"; 3400 gives
	 * "4km".
	 */
	private String showDistance(double dis) {
		int iDis = (int)(dis / 100);
		String res;
		if (iDis < 10) {
			iDis = iDis + 1;
			res = Integer.toString(iDis * 100)+"m";
		} else {
			iDis = (int) (dis / 1000);
			res = Integer.toString(iDis + 1)+"km";
		}
		
		String within = getResources().getString(R.string.within);
		// The localized word goes in front only when it is exactly "Within"; any other value is
		// appended after the distance.
		if(within.equals("Within")){
			res = within + " "+res;
		}else{
			res = res + " "+within;
		}
		return res;
	}
	
	private void showMiniProfile(Contact contact) {
		Intent intent = new Intent(this, FriendProfileActivity.class);
		// The contact reaches the profile screen through a static field set before the start; it
		// is null when the last search found nobody.
		FriendProfileActivity.contact = contact;
		startActivity(intent);
	}

	@Override
    public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.btn_request_friend:
			if (shakeUser != null) {
				// Reloads the type from the local database first, so the checks below use current
				// values. Type 4 means already friends, 3 means a request was received, and 2
				// means one was sent; each stops with a message.
				checkContactType(shakeUser.getAddress().getAddress(), shakeUser);
            	if (shakeUser.sub_type == 4) {
                	GlobalFunc.showToast(this, R.string.already_friend, false);
                	break;
            	} else if (shakeUser.sub_type == 3) {
                	GlobalFunc.showToast(this, R.string.already_receive, false);
                	break;                	
            	} else if (shakeUser.sub_type == 2) {
                	GlobalFunc.showToast(this, R.string.already_sent, false);
                	break;                	
            	}
        		// The contact and provider id are passed to the request screen through static
        		// fields, which must be set before startActivity.
        		SubscriptionInputMessageActivity.contact = shakeUser;
        		SubscriptionInputMessageActivity.mProviderId = mProviderId;
        		Intent intent = new Intent(this, SubscriptionInputMessageActivity.class);
        		startActivity(intent);				
			}
			break;
		case R.id.txt_profile_cancel:
			// Cancel goes back to the first layout so the user can shake again.
			mLayoutFirst.startAnimation(animationAppear);
			mLayoutFirst.setVisibility(View.VISIBLE);
			mLayoutLoading.setVisibility(View.GONE);
			mLayoutResult.setVisibility(View.GONE);
			break;
		default:
			break;
		}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The home button closes this screen.
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Walks the view tree depth first, detaching each background's callback, then removes the
	 * children of each group.
	 */
	private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (shakeUser != null) {
			// Refreshes the shown user's type and name when the activity returns to the
			// foreground, so the request button checks current data.
			checkContactType(shakeUser.getAddress().getAddress(), shakeUser);
		}
		
		// The detector gets sensor events only while the activity is resumed; onPause unregisters
		// it.
		mSensorManager.registerListener(mShakeDetector, mAccelerometer,
                SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		mSensorManager.unregisterListener(mShakeDetector);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
		
		try {
            // Frees the drawables under the root view; an exception here is only printed.
            unbindDrawables(findViewById(R.id.rootView));
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
