/*
 * Lets the user pick a notification tone from a list built from two parallel string arrays, one of
 * titles and one of raw resource names. The selected index lives in sel, starts from the saved
 * preference and drives which row the adapter draws as checked. Tapping a row previews its tone
 * with a fresh MediaPlayer. The OK action saves the index to preferences, stores an
 * android.resource URI for the chosen raw file in provider 1's settings and closes the screen. Any
 * playing preview is released when the activity stops.
 */
package com.norvaro.pica.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvaro.pica.PrefUtil.mPref;
import com.norvaro.pica.R;
import com.norvaro.pica.app.im.provider.Imps;

public class TonesActivity extends BaseActivity implements View.OnClickListener 
{
	/**
	 * Display titles; index i here matches index i of toneIDs, so both arrays must have the same
	 * length.
	 */
	private String [] tones;
	/**
	 * Raw resource names, looked up by the list position of the tapped title.
	 */
	private String [] toneIDs;
	private TonesArrayAdapter adapter;
	private ListView listView;
	/**
	 * Index of the checked row, shared by the click listener, the adapter and the OK handler.
	 */
	private int sel=0;
	private Context context=this;
	/**
	 * At most one preview player exists; stopPlaying releases it and sets this back to null.
	 */
	private MediaPlayer mediaPlayer=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tones);
		
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		setActionBarTitle(getString(R.string.alarm_setting));
		
		
		listView=(ListView)findViewById(R.id.listView);
		
		tones=getResources().getStringArray(R.array.tones_title);
		toneIDs=getResources().getStringArray(R.array.tones_id);
		
		// Restores the last saved choice, defaulting to the first tone.
		sel=mPref.getInt("tone_index",0);
		
		adapter = new TonesArrayAdapter(this, tones);
	    listView.setAdapter(adapter);
	   
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
	        	sel=position;
	        	// Redraws the list so the check mark moves, then releases any earlier preview
	        	// before starting a new one so players never pile up.
	        	adapter.notifyDataSetChanged();
	        	stopPlaying();
	        	
	        	 // Resolves the raw resource by name, so a toneIDs entry "x" maps to the raw
	        	 // resource x in this package.
	        	 int resID = getResources().getIdentifier(toneIDs[position], "raw", context.getPackageName());
	        	 mediaPlayer = MediaPlayer.create(context,resID);
	        	 mediaPlayer.start();
	        	
	        }
	    });
		
	}

	@Override
	public void onClick(View view) 
	{

	}
	
	/**
	 * Stops the player only if it is still playing but always releases it, and clears the field so
	 * later calls do nothing.
	 */
	private void stopPlaying() {
	    if (mediaPlayer != null) {
	        if (mediaPlayer.isPlaying())
	            mediaPlayer.stop();
	         
	        mediaPlayer.release();
	        mediaPlayer = null;
	    }
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// Leaving the screen silences the preview.
		stopPlaying();
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	   int id = item.getItemId();
	   switch(id)
	   {
	      case android.R.id.home:
	     
	    	 finish();
	    
	    	 break;
	      default:
	         break;
	   }
	  
	  return super.onOptionsItemSelected(item);
   }
	
	/**
	 * Draws each row with its title and a check or uncheck icon, chosen by comparing the row
	 * position with the outer sel.
	 */
	private class TonesArrayAdapter extends ArrayAdapter<String> 
	{
		  private final Context context;
		  private final String[] values;

		  public TonesArrayAdapter(Context context, String[] values) {
		    super(context, R.layout.list_tones, values);
		    this.context = context;
		    this.values = values;
		  }

		  @Override
		  public View getView(final int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // Each call inflates a new row and does not reuse convertView.
		    View rowView = inflater.inflate(R.layout.list_tones, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.txt_tone);
		    textView.setText(values[position]);
		    
		    ImageView imageView = (ImageView) rowView.findViewById(R.id.img_tone);
		    if(position==sel)
		    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.general_check_icon));
		    else
		    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.general_uncheck_icon));
		    
		    	
		    return rowView;
		  }
		  
		  
	} 
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		 
		getSupportMenuInflater().inflate(R.menu.ringtone_menu, menu);
		MenuItem mOkMenuItem = menu.findItem(R.id.action_ok);
		mOkMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
		    public boolean onMenuItemClick(MenuItem item) 
		    {
				
				// Persists the index so the next visit checks the same row.
				mPref.putInt("tone_index",sel);
				
				ContentResolver cr = getContentResolver();
				// Reads provider 1's name and value settings so the QueryMap built on them can set
				// the ringtone URI for that provider.
				Cursor cursor = cr.query(Imps.ProviderSettings.CONTENT_URI, new String[] {
				            "name", "value"
				        }, "provider=?", new String[] {
				        Long.toString(1L)
				        
				        }, null);

				Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor,cr, 1, false,null);
				
				String bugfix_ringtoneURI="android.resource://" + getPackageName() + "/raw/" + toneIDs[sel];
				settings.setRingtoneURI(bugfix_ringtoneURI);
				// The cursor is closed only after the settings map has used it.
				if (cursor != null) {
			        cursor.close();
			    }
				
				finish();
				 return false;
			}
        });
		
		// Colors the whole OK title with the theme's action bar title color, falling back to white
		// when the theme gives none.
		final CharSequence menuTitle = mOkMenuItem.getTitle();
		SpannableString styledMenuTitle = new SpannableString(menuTitle);
		ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color",true);
	   
        if (colorStateList != null)
        {
        	styledMenuTitle.setSpan(new ForegroundColorSpan(colorStateList.getDefaultColor()), 0, menuTitle.length(), 0);
        }
        else
        {
        	styledMenuTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, menuTitle.length(), 0);
        }
        mOkMenuItem.setTitle(styledMenuTitle);

		
		return super.onCreateOptionsMenu(menu);

		
	}
	
}
