/*
 * Shows a Google map in one of two modes picked by the launching intent. With an "isDisp" extra it
 * displays a given point as a marker: the icon is a pin drawn over the sender's rounded avatar,
 * and a custom info window shows the country, locality and feature. Without it, the map starts at
 * the app's last known location. After each camera move it looks up an address for the map centre
 * in a background task, trying the platform Geocoder first and then a web geocoding request. The
 * address appears in a panel, and tapping that panel returns the coordinates and address parts to
 * the caller. Every map action first checks that the fragment has supplied a GoogleMap.
 */
package com.norvaro.pica.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.global.GlobalFunc;
import com.norvaro.pica.util.TouchableWrapper.OnTouchListener;
import com.norvaro.pica.views.CircularImageView;
import com.norvaro.pica.views.FriendView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends BaseActivity implements OnCameraChangeListener, OnClickListener {
	
	/**
	 * Stays null until setUpMapIfNeeded gets a map from the fragment; checkReady and
	 * setUpMapIfNeeded test it before any map call.
	 */
	private GoogleMap mMap;
	private GoogleMapFragment gmFragment=null;
	/**
	 * True only when the intent carries an "isDisp" extra. It selects display mode over picking
	 * mode for the layouts, the touch handling and setUpMap.
	 */
	private boolean isDisp=false;
	/**
	 * In display mode this is the given point. In picking mode it is first the last known
	 * location, then the camera centre after each move. onClick returns it, and the background
	 * lookup reads it.
	 */
	private double latitude;
	private double longitude;
	private Geocoder coder;
	private Marker mMarker;
	private String senderName;
	private String userName;
	private TextView snippetView;
	private View viewContainer;
	/**
	 * These start as "" so that onClick rejects a tap before any address is known. The intent
	 * fills them in display mode; the geocoding task overwrites them on its background thread in
	 * picking mode.
	 */
	private String country = "";
	private String feature = "";
	private String locality = "";
	/**
	 * True while a finger is on the map, as reported by the fragment's touch listener.
	 * onCameraChange ignores moves during a drag, so a lookup starts only after release.
	 */
	private boolean onTouched = false;
	private ImageView send_location=null;
	
	TextView txt_mode;	
	/**
	 * Index into modes, from 0 to 3, matching the normal, hybrid, satellite and terrain rows of
	 * the layer dialog.
	 */
	private int mode_pos;
	private String[] modes;
	ImageView img_normal, img_hybrid, img_terrain, img_satellite;
	
	/**
	 * Holds at most one address lookup; a new camera change cancels one that has not finished.
	 */
	private AsyncTask<Double, Void, String> getLocationTask=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);		
		setActionBarTitle(getString(R.string.location));
		
		// If Play services are unavailable, no layout is set and none of the views below are
		// looked up. The dialog's OK button then finishes the activity.
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext() );

		if( statusCode != ConnectionResult.SUCCESS){
			try {
				this.showErrorDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
	
			setContentView(R.layout.gmap);
			send_location=(ImageView) findViewById(R.id.btn_send_location);
			viewContainer=findViewById(R.id.viewsContainer);
			snippetView=(TextView) findViewById(R.id.snippet);
			// The address panel stays hidden until a lookup yields text.
			viewContainer.setVisibility(View.GONE);
			gmFragment=new GoogleMapFragment();
			gmFragment.setActivity(this);
			
			FragmentManager fragmentManager=getSupportFragmentManager();
			// commit() runs asynchronously, so the map may not exist yet when setUpMapIfNeeded is
			// called below; onResume calls it again.
			fragmentManager.beginTransaction().replace(R.id.map, gmFragment).commit();
			
			modes = getResources().getStringArray(R.array.layers_array);
			
			txt_mode = (TextView) findViewById(R.id.layers_spinner);	
			txt_mode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						showMode();
					} catch (Exception e) {
						e.printStackTrace();
					}	
				}
			});
			
			Intent intent=getIntent();
			senderName=intent.getStringExtra("nickname");
			userName=intent.getStringExtra("username");
			
			// Display mode: the point and address parts come from the intent, and missing doubles
			// default to 0. The centre pointer is hidden, and the self-position button animates
			// back to the given point.
			if(intent.hasExtra("isDisp")) {
				isDisp=true;
				latitude=intent.getDoubleExtra("latitude", 0);
				longitude=intent.getDoubleExtra("longitude", 0);
				country=intent.getStringExtra("country");
				locality=intent.getStringExtra("locality");
				feature=intent.getStringExtra("feature");
				
				RelativeLayout lyt_pointer=(RelativeLayout) findViewById(R.id.lyt_pointer);
				lyt_pointer.setVisibility(View.GONE);
				
				LinearLayout lyt_selfpos=(LinearLayout) findViewById(R.id.lyt_selfpos);
				lyt_selfpos.setVisibility(View.VISIBLE);
				lyt_selfpos.setOnClickListener(new OnClickListener() {
	     			@Override
	     			public void onClick(View v) {
	     				LatLng pos = new LatLng(latitude, longitude);
			    		mMap.animateCamera(CameraUpdateFactory.newLatLng(pos));
	     			}
	    		});
				
				viewContainer.setVisibility(View.GONE);
			}
			else {
				
				// Picking mode: the pointer shows the user's own avatar, and the panel becomes the
				// button that returns the result through onClick.
				CircularImageView profileImg=(CircularImageView) findViewById(R.id.img_profile);
				ImageLoader.getInstance().displayImage(FriendView.avatar_key_me, profileImg, mApp.avatar_imageloader_options);				
				
				viewContainer.setOnClickListener(this);
			}
			coder = new Geocoder(this);
			mode_pos=0;
			
			// In picking mode the panel is hidden while dragging. On release it reappears only if
			// the snippet already holds text, so an empty panel never shows.
			gmFragment.setTouchListener(new OnTouchListener() {				
			    @Override
			    public void onTouch() {
			    	onTouched = true;
			    	if(!isDisp) {
				    	viewContainer.setVisibility(View.GONE);	
			    	}
			    }

				@Override
				public void onRelease() {
					onTouched = false;
					
					if(!isDisp) {
						try {
							// Trimming makes whitespace-only text count as empty.
							if(!snippetView.getText().toString().trim().equals(""))
								viewContainer.setVisibility(View.VISIBLE);	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			setUpMapIfNeeded();			
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id=item.getItemId();
		switch (id) {
		// The Up button closes the activity without setting a result; the item is still passed to
		// super.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a new dialog on each call. The row for mode_pos is marked with language_sel and the
	 * others with language_icon. Tapping a row updates mode_pos and the label, dismisses the
	 * dialog and applies the map type. The img_ fields are reassigned on every call, so the
	 * listeners always change the latest dialog's images.
	 */
	private void showMode() throws Exception
	{
		//------show mode layers list------
		final Dialog dlg=new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.map_view_mode);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		RelativeLayout lyt_normal = (RelativeLayout) dlg.findViewById(R.id.lyt_normal);
		RelativeLayout lyt_hybrid = (RelativeLayout) dlg.findViewById(R.id.lyt_hybrid);
		RelativeLayout lyt_satellite = (RelativeLayout) dlg.findViewById(R.id.lyt_satellite);
		RelativeLayout lyt_terrain = (RelativeLayout) dlg.findViewById(R.id.lyt_terrain);		
				
		img_normal = (ImageView) dlg.findViewById(R.id.img_normal);
		img_hybrid = (ImageView) dlg.findViewById(R.id.img_hybrid);
		img_satellite = (ImageView) dlg.findViewById(R.id.img_satellite);
		img_terrain = (ImageView) dlg.findViewById(R.id.img_terrain);		
		// A mode_pos outside 0..3 leaves the layout's own images unchanged.
		if(mode_pos==0) {
			img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
			img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
		}
		else if(mode_pos==1) {
			img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
			img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
		}
		else if(mode_pos==2) {
			img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
			img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
		}
		else if(mode_pos==3) {
			img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
			img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
			img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));
			img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
		}	
		
		lyt_normal.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
				img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				// mode_pos must be set before the label and setLayer read modes[mode_pos].
				mode_pos=0;
				txt_mode.setText(modes[mode_pos]);
				
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				// If the map is not ready, setLayer does nothing, although mode_pos and the label
				// have already changed; setUpMap applies modes[mode_pos] later.
				setLayer(modes[mode_pos]);
			}
		});
		
		lyt_hybrid.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
				img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				mode_pos=1;
				txt_mode.setText(modes[mode_pos]);						
				
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setLayer(modes[mode_pos]);
			}
		});
		
		lyt_satellite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
				img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				mode_pos=2;
				txt_mode.setText(modes[mode_pos]);						
				
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}	
				setLayer(modes[mode_pos]);
			}
		});
		
		lyt_terrain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_terrain.setImageDrawable(getResources().getDrawable(R.drawable.language_sel));		
				img_hybrid.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_satellite.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				img_normal.setImageDrawable(getResources().getDrawable(R.drawable.language_icon));	
				mode_pos=3;
				txt_mode.setText(modes[mode_pos]);						
				
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				setLayer(modes[mode_pos]);
			}
		});	
		
		dlg.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Availability is checked again on every resume. setUpMapIfNeeded retries getting a map
		// that was not ready in onCreate, and the my-location layer is turned on once the map
		// exists.
		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext() );

		if( statusCode != ConnectionResult.SUCCESS){
			try {
				this.showErrorDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {				
			setUpMapIfNeeded();	
			
			if(mMap!=null)
				updateMyLocation();
		}
	}
	
	/**
	 * Reads the status code again to choose the message. The only button finishes the activity,
	 * and touching outside does not dismiss the dialog.
	 */
	public void showErrorDialog() throws Exception {

		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext() );
		final Dialog dlg=new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.msgdialog);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
		
		TextView content=(TextView) dlg.findViewById(R.id.msgcontent);
		TextView title=(TextView) dlg.findViewById(R.id.msgtitle);
		title.setText(getString(R.string.auth_client_play_services_err_notification_msg));
		
		switch( statusCode ){
			 case ConnectionResult.SERVICE_MISSING:
				 content.setText(getString(R.string.auth_client_needs_installation_title));
				 break;
			 case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				 content.setText(getString(R.string.common_google_play_services_update_text));
				 break;
			 case ConnectionResult.SERVICE_DISABLED:
				 content.setText(getString(R.string.common_google_play_services_enable_text));
				 break;
			 case ConnectionResult.INVALID_ACCOUNT:
				 content.setText(getString(R.string.common_google_play_services_invalid_account_text));
				 break;
			 case ConnectionResult.NETWORK_ERROR:
				 content.setText(getString(R.string.common_google_play_services_network_error_text));
				 break;
			 default:
				 content.setText(getString(R.string.common_google_play_services_unknown_issue));
				 break;
		}		
		
		Button dlg_btn_ok=(Button) dlg.findViewById(R.id.btn_ok);
		dlg_btn_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					dlg.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		});
		
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();		
	}
	
	private void setUpMapIfNeeded() {
		// setUpMap runs at most once, because mMap is never cleared after it is set; the
		// display-mode marker is therefore added only once.
		if (mMap == null) {
			mMap = gmFragment.getMap();
			if (mMap != null) {		
				setUpMap();
			}
		}
	}
	
	// Crops the bitmap to an oval (circle for square input)
	private Bitmap getRoundedBitmap(Bitmap bitmap)
	{
	      int w = bitmap.getWidth();
	      int h = bitmap.getHeight();

	      // An opaque oval is drawn onto a fully transparent canvas. SRC_IN then keeps the source
	      // pixels only where the oval has alpha, so the corners stay transparent. For example, a
	      // 100x60 input gives a 100x60 output with an elliptical picture.
	      Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	      Canvas canvas = new Canvas(output);

	      final int color = 0xffff0000;
	      final Paint paint = new Paint();
	      final Rect rect = new Rect(0, 0, w, h);
	      final RectF rectF = new RectF(rect);

	      paint.setAntiAlias(true);
	      canvas.drawARGB(0, 0, 0, 0);
	      paint.setColor(color);
	      canvas.drawOval(rectF, paint);

	      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	      canvas.drawBitmap(bitmap, rect, rect, paint);

	      return output;
	}
	
	private void setUpMap() {
		// Picking mode registers for camera changes and starts at the last known location. If
		// there is none, it asks for location to be enabled and returns early, which skips the
		// layer, label and camera setup at the end.
		if(!isDisp) {
			mMap.setOnCameraChangeListener(this);
			try {
				Location location=mApp.getLastLocation();
				if(location==null)	
				{
					GlobalFunc.enableLocation(this);
					return;
				}
				else {
					if(location!=null) {
						latitude=location.getLatitude();
						longitude=location.getLongitude();
					}
				}	
			} catch (Exception e) {
				// Any failure while reading the location leaves the camera at 0,0.
				latitude=0;
				longitude=0;
			}
		}
		else {
			
			// The adapter is set before the marker is added, so the marker's info window is drawn
			// by render.
			mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());				
				
			if(!checkReady())
				return;
				
			String title=senderName;
			// String concatenation turns a missing intent extra into the text "null".
			String snippet=country+", "+locality+", "+feature;
			
			Bitmap bitmap=null;
			
			try {
				// Builds a 120x120 icon with the avatar drawn first and the pin, scaled to the
				// whole canvas, drawn over it. If anything here throws, the failure is only
				// logged.
				bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(bitmap);
		
				Resources res=this.getResources();
				Bitmap bmp=BitmapFactory.decodeResource(res, R.drawable.location_pin_receive);
				Drawable pin = new BitmapDrawable(bmp);
				pin.setBounds(0, 0, 120, 120);
				
				try {
					Bitmap btm=null;
					// Avatars load synchronously on the calling thread. A null senderName throws
					// here; the exception is logged as "no avatar" and the pin is still drawn.
					if(senderName.equals("me"))
					{
						Bitmap _btm = ImageLoader.getInstance().loadImageSync(FriendView.avatar_key_me, mApp.avatar_imageloader_options);
						if(_btm!=null) btm=getRoundedBitmap(_btm);
					}
					else
					{
						Bitmap _btm = ImageLoader.getInstance().loadImageSync(userName, mApp.avatar_imageloader_options);
						if(_btm!=null) btm=getRoundedBitmap(_btm);
					}
					
					
					if(btm!=null) {
						
						Drawable avatar = new BitmapDrawable(btm);
						// Places the avatar in a 65 by 67 pixel box inside the 120 pixel canvas,
						// underneath the pin drawn afterwards.
						avatar.setBounds(28, 10, 93, 77);
						avatar.draw(c);
					}
				} catch (Exception e) {
					DebugConfig.debug(getClass().getName(), "MapActivity.java / setUpMap() / no avatar Exception : "+e.toString());
				}
				pin.draw(c);
				
			}
		
			catch (Exception e) {
				DebugConfig.debug(getClass().getName(), "MapActivity.java / setUpMap() / Exception : "+e.toString());
			}							
				// The marker is draggable, and its info window is shown at once, without a tap.
				mMarker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(latitude, longitude))
						.title(title)
						.snippet(snippet)
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
						.draggable(true));
							
				mMarker.showInfoWindow();
		}
		
		// Both modes end here: the current map type and label are applied, and the camera jumps
		// without animation to the point at zoom 15.
		setLayer(modes[mode_pos]);
		txt_mode.setText(modes[mode_pos]);
		
		LatLng pos = null;
		pos = new LatLng(latitude, longitude);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
	}
	
	/**
	 * Shows a toast and returns false while the map is missing; every map action below checks it
	 * first.
	 */
	private boolean checkReady() {
		if (mMap == null) {
			GlobalFunc.showToast(this, R.string.map_not_ready, false);
			return false;
		}
		return true;
	}
	
	public void onTrafficToggled(View view) {
		updateTraffic();
	}
	
	private void updateTraffic() {
		if (!checkReady()) {
			return;
		}
	}
	
	/**
	 * Turns on the my-location layer; updateTraffic and updateBuildings only perform the readiness
	 * check.
	 */
	public void onMyLocationToggled(View view) {
		updateMyLocation();
	}
	
	private void updateMyLocation() {
		if (!checkReady()) {
			return;
		}
		mMap.setMyLocationEnabled(true);
	}
	
	public void onBuildingsToggled(View view) {
		updateBuildings();
	}
	
	private void updateBuildings() {
		if (!checkReady()) {
			return;
		}		
	}
	
	
	public void onIndoorToggled(View view) {
		updateIndoor();
	}
	
	private void updateIndoor() {
		if (!checkReady()) {
			return;
		}		
		mMap.setIndoorEnabled(true);
	}
	
 	/**
 	 * Matches the name against the string resources, so a modes entry must equal one of these
 	 * texts to change the map type. An unknown name is only logged, and nothing happens while the
 	 * map is missing.
 	 */
 	private void setLayer(String layerName) {
		if(checkReady()) {			
			if (layerName.equals(getString(R.string.normal))) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
			else if (layerName.equals(getString(R.string.hybrid))) {
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} 	
			else if (layerName.equals(getString(R.string.satellite))) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			}	
			else if (layerName.equals(getString(R.string.terrain))) {
				mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			} 
			else {
			    DebugConfig.info("LDA", "Error setting layer with name " + layerName);
			}
		}					
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Moves made while a finger is down are skipped, and only the camera target is kept.
		if(!onTouched && checkReady()) {
			
			latitude=position.target.latitude;
			longitude=position.target.longitude;
			
			// A finished task is dropped and a running one is cancelled with interruption. After
			// this block getLocationTask is always null, so each accepted move starts a new
			// lookup. For example, with two quick pans the first task is cancelled, and AsyncTask
			// then skips its onPostExecute.
			if(getLocationTask!=null && getLocationTask.getStatus()==Status.FINISHED) {
				getLocationTask = null;
			}
			else if(getLocationTask!=null) {
				getLocationTask.cancel(true);
				getLocationTask=null;
			}
			
			if(getLocationTask==null) {
				getLocationTask = new AsyncTask<Double, Void, String>() {
										
					@Override
					protected String doInBackground(Double... params) {
						String address_info=null;
							
							List<Address> soeulList; 
							try {
								// Asks for up to three results and uses only the first, taking the
								// admin area as the locality. An empty list makes get(0) throw;
								// the silent catch leaves address_info null and moves on to the
								// web lookup.
								soeulList = coder.getFromLocation(latitude, longitude, 3);
								if(soeulList!=null) {						
									country=soeulList.get(0).getCountryName();
									feature=soeulList.get(0).getFeatureName();
									locality=soeulList.get(0).getAdminArea();

									// The result reads feature first, for example "Main St,
									// Ontario, Canada".
									address_info=feature+", "+locality+", "+country;							
								}								
								
							} catch (Exception e) {
							}
							
							// Fall back to the web geocoder when the platform geocoder gives nothing
							if(address_info==null) {
								// getLocationInfo returns an empty object on a network or parse
								// failure. getJSONArray then throws JSONException, which is
								// printed, and the method returns null.
								JSONObject results=getLocationInfo(latitude, longitude);
								try {
									JSONObject location_info=results.getJSONArray("results").getJSONObject(0);
									// Each char from getLocationInfo holds one byte from 0 to 255,
									// so ISO-8859-1 recovers the original bytes and UTF-8 decodes
									// them. For example, the bytes C3 A9 arrive as two chars and
									// come out as "é".
									address_info = new String(location_info.getString("formatted_address").getBytes("ISO-8859-1"), "UTF-8");
									
						        	JSONArray arr=location_info.getJSONArray("address_components");
						        	for(int n=0;n < arr.length();n++) {
						        		JSONObject new_location = arr.getJSONObject(n);
						        		// "types" is read as the text of a JSON array, so
						        		// substrings match: a "sublocality" entry also sets
						        		// locality. A later component overwrites an earlier match.
						        		if(new_location.getString("types").contains("country")) { 
						        			country = new String(new_location.getString("long_name").getBytes("ISO-8859-1"), "UTF-8");
						        		}
						        		else if(new_location.getString("types").contains("locality")) { 
						        			locality = new String(new_location.getString("long_name").getBytes("ISO-8859-1"), "UTF-8");
						        		}							        					        		
						        		else if(new_location.getString("types").contains("route")) { 
						        			feature = new String(new_location.getString("long_name").getBytes("ISO-8859-1"), "UTF-8");
						        		}
						        	}							
									
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}					
									
							}
							return address_info;								
					}
					
					@Override
					protected void onPostExecute(String result) {
						super.onPreExecute();						
						// A null result clears the snippet and removes the panel's listener, so a
						// tap cannot return an outdated address.
						if (result != null) {
							snippetView.setText(result);
							snippetView.setVisibility(View.VISIBLE);
							viewContainer.setVisibility(View.VISIBLE);
							viewContainer.setOnClickListener(MapActivity.this);					
						}
						else {
							snippetView.setText("");
							viewContainer.setVisibility(View.GONE);
							viewContainer.setOnClickListener(null);
						}
					}
				};
				getLocationTask.execute(new Double[] { latitude, longitude});
			}
		}
    }
	
	/**
	 * Makes a blocking HTTP request on the calling thread; here that is the task's background
	 * thread. Network errors are swallowed and leave the builder empty. Parsing the empty text
	 * then throws JSONException, and the method returns an empty JSONObject, never null.
	 */
	public JSONObject getLocationInfo(double lat, double lng) {
		 
		HttpGet httpGet = new HttpGet("http://maps.google.com/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=true");
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
		InputStream stream = null;
	 
		try {
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			stream = entity.getContent();
			int b;	 
			// each byte is stored as one char; callers re-decode as UTF-8
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}
			stream.close();
		} catch (ClientProtocolException e) {
		
		} catch (IOException e) {
		
		} finally {
			if(stream!=null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			client.getConnectionManager().shutdown();
		}
	 
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(stringBuilder.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Runs after super.onDestroy. rootView is absent when Play services were missing,
			// because no layout was set in that case.
			View rootView=findViewById(R.id.rootView);
			if(rootView!=null)
				unbindDrawables(rootView);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Walks the views depth-first, clearing background callbacks and ImageView images and caches.
	 * Children are handled before their group is emptied.
	 */
	private void unbindDrawables(View view) {
		if(view!=null) {
	        
			if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }

			if(view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
	            ((ImageView) view).destroyDrawingCache();
	        }
	        if (view instanceof ViewGroup) {
	            // No child is removed until the loop ends, so getChildCount stays stable while it
	            // runs.
	            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	                unbindDrawables(((ViewGroup) view).getChildAt(i));
	            }
	            
	            ((ViewGroup) view).removeAllViews();
	        }
		}
		
    }
	
	@Override
	public void onClick(View v) {		
		// At least one of the three address parts must be non-blank; otherwise a toast is shown
		// and the activity stays open.
		if((feature!=null && !feature.trim().equals("")) || (locality!=null && !locality.trim().equals("")) || (country!=null && !country.trim().equals(""))) {
			// The coordinates and address parts go back as extras with RESULT_OK, and the activity
			// finishes.
			Intent intent=new Intent();
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("country", feature);
			intent.putExtra("locality", locality);
			intent.putExtra("feature", country);
			    
			setResult(RESULT_OK, intent);
			finish();
		}
		else {
			GlobalFunc.showToast(this, R.string.invalid_location, false);
		}		
	}
	
	/**
	 * Returns the whole window from getInfoWindow, so the map does not ask for getInfoContents,
	 * and one view is reused for every marker.
	 */
	class CustomInfoWindowAdapter implements InfoWindowAdapter {
		 
        private final View mWindow;
 
        CustomInfoWindowAdapter() {
            // Inflated once with no parent and reused for every marker shown.
            mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }
 
        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }
 
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
 
        /**
         * Sets both fields on every call, blanking a null title or a null or empty snippet, so the
         * reused view never shows text from an earlier marker.
         */
        private void render(Marker marker, View view)	 {
            String title = marker.getTitle();
            TextView titleUi = ((TextView) view.findViewById(R.id.title));
            if (title != null) {
                SpannableString titleText = new SpannableString(title);
                titleUi.setText(titleText);
            } else {
                titleUi.setText("");
            }
 
            String snippet = marker.getSnippet();
            TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
            if (snippet != null && !snippet.equals("")) {
                SpannableString snippetText = new SpannableString(snippet);
                snippetUi.setText(snippetText);
            } else {
                snippetUi.setText("");
            }
        }
    }
}
