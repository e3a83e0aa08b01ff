/*
 * Logout screen: the user must tick a selection row before the logout menu item becomes visible.
 * Choosing that item runs a background teardown that closes the Facebook session, stops the
 * service, clears app data and the database, resets the launcher badge and then restarts the app.
 * The avatar is shown through ImageLoader, with a fetch from the server when the cached file is
 * missing. showSelectImg keeps the tick image and the menu visibility in step with nSelected
 * whenever the row is toggled, the menu is created or the activity resumes.
 */
package com.norvaro.pica.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DatabaseUtils;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.ImApp;
import com.norvaro.pica.app.NotificationCenter;
import com.norvaro.pica.dialog.MainProgress;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.BitmapUtil;
import com.norvaro.pica.util.PicaApiUtility;
import com.norvaro.pica.views.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LogOutActivity extends BaseActivity implements View.OnClickListener
{    
	TextView btnLogout;
	String serverName, userAddr;
	
	long providerId = -1, contactId = -1;
	
	CircularImageView mImgAvatar;
	/**
	 * 0 means not selected (menu hidden) and 1 means selected (menu shown); tapping layoutSelect
	 * toggles it.
	 */
	int nSelected;
	ImageView mImgSelect; 
	View mViewSelect;
	MainProgress progressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.logout);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.setting_title_log_out));
				
		mViewSelect = findViewById(R.id.layoutSelect);
		mImgSelect = (ImageView)findViewById(R.id.imgSelect);
		mImgAvatar = (CircularImageView)findViewById(R.id.imgProfile);
		
		nSelected = 0;
		
		ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mImgAvatar, ImApp.getInstance().user_photo_options, new ImageLoadingListener()  {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
 
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	 
				try {
					// Only a FileNotFound cause triggers the fetch; other failures leave the image
					// as it is. Exceptions here, including a null cause, are caught and printed.
					if(failReason!=null && failReason.getCause().toString().contains("FileNotFound")) {			
    					
						new Thread(new Runnable() {
							@Override
							public void run() {
	    						
	    						// Runs off the UI thread. The picture is fetched only if a photo
	    						// hash is stored. It is written to USER_PHOTO_PATH and redisplayed
	    						// from that file only when the write succeeds, and the bitmap is
	    						// recycled either way.
	    						String hash = DatabaseUtils.getUserPhotoHash(cr);
	    							    							
	    						if(hash!=null) {
	    							Bitmap bm = PicaApiUtility.getPicaProfilePicture(LogOutActivity.this, DatabaseUtils.getUserPhone(cr), 
	    		    						"medium", false);
	    							
	    							if(bm!=null) {
		    							
	    								if(BitmapUtil.writeBmpToFile(bm, GlobalConstrants.USER_PHOTO_PATH)) {
	    									runOnUiThread(new Runnable() {
	    										public void run() {
	    											ImageLoader.getInstance().displayImage(GlobalConstrants.USER_PHOTO_PATH_IL, mImgAvatar, ImApp.getInstance().user_photo_options);
	    										}
	    									});
	    								}
	    								
	    								if(!bm.isRecycled()) {
											bm.recycle();
										}
	    							}
	    						}
	                    	}
						 }).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
			
		});
		
				
		mViewSelect.setOnClickListener(this);		
		progressDlg = new MainProgress(this);
	}
	
	private void showSelectImg()
	{
		// logOutMenu is null until onCreateOptionsMenu runs, which is why both that method and
		// onResume call this to sync visibility.
		if (nSelected == 0)
		{
			mImgSelect.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			
			if (logOutMenu != null)
    			logOutMenu.setVisible(false);
		}
		else
		{
			mImgSelect.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));
			if (logOutMenu != null)
    			logOutMenu.setVisible(true);
		}
	}
	
	/**
	 * Teardown order: the progress dialog shows first. The background step then detaches the main
	 * tab activity, closes and clears any open Facebook session, stops and terminates the app, and
	 * clears data and the database. onPostExecute dismisses the dialog, posts notification 1000
	 * and schedules the app restart.
	 */
	private void doLogOut()
	{
		(new AsyncTask<Void, Void, Void>() {
			
			protected void onPreExecute() {
				
				try
				{
					progressDlg.setCanceledOnTouchOutside(false);
					progressDlg.setMessage(getString(R.string.logout_message_wait_for_logging_out));
					progressDlg.show();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
            @Override
            protected Void doInBackground(Void... arg0) {
            	
            	ImApp.getInstance().setMainTabActiviy(null);
        	    
	      		Session session = Session.getActiveSession();  
	      		  
	      		if (session != null && session.isOpened()) {  
	      		    session.closeAndClearTokenInformation();  
	      		}
	      		  
	      		Session.setActiveSession(null);
	      		
            	// A failure while stopping the service is logged but does not skip the clearing of
            	// data and the database.
            	try {
            		mApp.stopService();
            		mApp.onTerminate();
                } catch (Exception e) {
                    DebugConfig.debug(getClass().getName(),
                                      "DeleteActivity.java / resetApp() / Exception : " + e.toString());
                }

            	mApp.clearApplicationData();
                mApp.truncateDatabase();

                // Set badge count to 0.
        		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        		intent.putExtra("badge_count", 0);
        		intent.putExtra("badge_count_package_name", getPackageName());

				// The badge reset is broadcast only when a launcher class name is found.
				String launcherClassName = GlobalFunc.getLauncherClassName(LogOutActivity.this);
				if (launcherClassName != null) {
					intent.putExtra("badge_count_class_name", launcherClassName);
	        		sendBroadcast(intent);
				}
      		  
                try {
                	// Holds the background step two more seconds, so the progress dialog stays up
                	// at least that long after cleanup.
                	Thread.sleep(2000);
                } catch (Exception e) {
                	e.printStackTrace();
                }              
                
                return null;
            }
            
            protected void onPostExecute(Void result) {
            	progressDlg.dismiss();
            	
				NotificationCenter.getInstance().postNotificationName(1000, 0);
            	mApp.restartAppSoon(LogOutActivity.this);
            }
        }).execute();
	}
	
	
    MenuItem logOutMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.logout_menu, menu);		
		logOutMenu = menu.findItem(R.id.action_logout);
		logOutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				doLogOut();				
				// Returns false, leaving the click unconsumed after logout has started.
				return false;
			}
		});
		
		CharSequence title = logOutMenu.getTitle();
		SpannableString s = new SpannableString(title);
		// The title is tinted with the theme's default color, or white when the theme gives none.
		ColorStateList colors = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
		
		if (colors != null)
		{
			s.setSpan(new ForegroundColorSpan(colors.getDefaultColor()) , 0, title.length(), 0);
		}
		else
		{
			s.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, title.length(), 0);			
		}
		logOutMenu.setTitle(s);
		
			
		showSelectImg();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	 public void onClick(View v) {
		 switch(v.getId())
	    	{
		 	case R.id.layoutSelect:
		 		
		 		if (nSelected == 0)
				{
					nSelected = 1;
				}
				else
				{
					nSelected = 0;
				}
				showSelectImg();
		 		break;
		 	default:
		 		break;
	    	}
	    }
	 
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
	    	
			switch (id)
			{
			case android.R.id.home:
				finish();
				break;
			}
			
	        return super.onOptionsItemSelected(item);
	    } 
	   
		/**
		 * Depth first: each child's background callback is cleared before its parent removes all
		 * children. Removal happens after the loop, so child indices stay valid while iterating.
		 */
		private void unbindDrawables(View view) {

		    if (view != null) {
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
		}
		
		Bitmap bmUserAvatar;
		
	    @Override
	    protected void onDestroy() {
			super.onDestroy();
	    	
	    	 try {
	    		unbindDrawables(findViewById(R.id.rootView));
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	 
	    	 if(bmUserAvatar != null && !bmUserAvatar.isRecycled()) {
	    		 bmUserAvatar.recycle();
	    		 bmUserAvatar = null;
	    	 }
	    }
	    
	    @Override
	    protected void onResume() {
			super.onResume();
			
			// Re-syncs the tick image and the menu visibility with nSelected on each resume.
			showSelectImg();
	    }
}
