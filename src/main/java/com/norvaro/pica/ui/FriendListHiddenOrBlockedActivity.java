/*
 * Shows a filterable list of either blocked or hidden friends, chosen by the "friend_state" extra
 * (3 or 4); any other value closes the activity. onCreate sets the FriendListFilterView mode, the
 * empty-list text and the title. It then loads the list and registers a receiver that reloads it
 * whenever the FRIEND_LIST_RELOAD broadcast arrives. The options menu adds a themed, collapsible
 * SearchView whose text changes feed mFilterView.doFilter, so typing narrows the shown list.
 * onDestroy unregisters the receiver and closes the filter view's cursor.
 */
package com.norvaro.pica.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.norvaro.pica.R;
import com.norvaro.pica.app.DebugConfig;
import com.norvaro.pica.app.SimpleAlertHandler;
import com.norvaro.pica.views.FriendListFilterView;

public class FriendListHiddenOrBlockedActivity extends BaseActivity implements View.OnClickListener,
		SearchView.OnQueryTextListener, SearchView.OnSuggestionListener
{
	/**
	 * Set in onCreate only when a valid state is given; otherwise it stays null, which onDestroy
	 * checks before closing the cursor.
	 */
	FriendListFilterView mFilterView = null;
	
	SimpleAlertHandler mHandler;
	
	SearchView searchView;
	MenuItem mSearchMenuItem;
	
	/**
	 * Copy of the "friend_state" extra: 3 means blocked and 4 means hidden, as mapped in onCreate;
	 * it is -1 when the extra is absent.
	 */
	int friendState;
			
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.friend_list_hidden_or_blocked);
    	actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
    	// for showing title according the current state of friend
    	Intent intent = getIntent();
    	if(intent == null) {
    		finish();
    	}

    	// -1 is the default when the extra is missing, so a missing state closes the activity just
    	// as an explicit -1 does.
    	friendState = intent.getIntExtra("friend_state", -1);    	
    	if(friendState == -1) {
    		finish();
    	} else {			
    		mFilterView = (FriendListFilterView) findViewById(R.id.contactFilterView);
    		
			TextView txtEmpty = (TextView) findViewById(R.id.empty);
			View emptyLayout = findViewById(R.id.emptyLayout);
			
			// The list lives inside the filter view; making emptyLayout its empty view shows that
			// layout whenever the result has no rows, with txtEmpty set below to the matching
			// message.
			AbsListView mChatListView = (AbsListView)mFilterView.findViewById(R.id.filteredList);
			mChatListView.setEmptyView(emptyLayout);
    		
    		// State and filter mode do not share numbers: state 3 (blocked) uses mode 3, but state
    		// 4 (hidden) uses mode 2. Any other value, for example 5, finishes and returns before
    		// the receiver is registered, so updateBroadcaseReceiver stays null.
    		if(friendState == 3) {
    			mFilterView.setMode(3);
    			txtEmpty.setText(r.getString(R.string.no_blocked_friends));
    		} else if(friendState == 4) {
    			mFilterView.setMode(2);
    			txtEmpty.setText(r.getString(R.string.no_hidden_friends));
    		} else {
    			finish();
    			return;
    		}
    		
			mFilterView.setFriendState(friendState);
			
			// The loader manager is handed over before showList, which is the call that starts
			// loading the list with an empty query.
			mFilterView.setLoaderManager(getSupportLoaderManager(), 4568);
			mFilterView.setFriendType(0);
			mFilterView.showList("");

	    	if(friendState == 4) {    	
	    		setActionBarTitle(getString(R.string.hidden_friends));

	    	} else if(friendState == 3) {
	    		setActionBarTitle(getString(R.string.blocked_friends));    		
	    	}
	    	  	    	
	        // Registered only on the valid-state path; onDestroy unregisters it only when this
	        // field is non-null.
	        IntentFilter filter = new IntentFilter("com.norvaro.pica.FRIEND_LIST_RELOAD");
	        updateBroadcaseReceiver = new UpdaterBroadcastReceiver();
	        registerReceiver(updateBroadcaseReceiver, filter);
    	}
        
    }    
    
    UpdaterBroadcastReceiver updateBroadcaseReceiver = null;
    
    /**
     * Each reload broadcast calls showList with an empty string, the same call onCreate uses for
     * the first load.
     */
    public class UpdaterBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) // reload the list
		{
        	mFilterView.showList("");
		}
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        // The SearchView is built on the action bar's themed context. Its inner views are then
        // looked up by ActionBarSherlock ids so that theme colors and drawables can be applied to
        // them.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        
		AutoCompleteTextView searchText = (AutoCompleteTextView)searchView.findViewById(R.id.abs__search_src_text);
		searchText.setHintTextColor(getResources().getColor(R.color.white));
		
		// With a theme color list, both the text and the hint take it; without one, the text
		// becomes white and the hint keeps the white set just above.
		ColorStateList colorStateList = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
		
		if (colorStateList != null)
		{
			searchText.setTextColor(colorStateList);		
			searchText.setHintTextColor(colorStateList);
		}
		else
		{
			searchText.setTextColor(getResources().getColor(R.color.white));
		}
		
		View v = searchView.findViewById(R.id.abs__search_plate);
		if (v != null)
		{
			Drawable bg = mApp.getDrawable("thm_action_bar_search_field_bg", true);
			if (bg == null)
			{			
				v.setBackgroundResource(R.drawable.actionbar_searchview_bg);
			}
			else
			{
				// setBackground exists from Jelly Bean on; older platforms use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
				{
					v.setBackground(bg);
				}
				else 
				{
					v.setBackgroundDrawable(bg);
				}
			}
			
		}
		
		v = (ImageView) searchView.findViewById(R.id.abs__search_close_btn);
		if (v != null)
		{
			Drawable bg = mApp.getDrawable("thm_action_bar_search_field_x_icon", true);
			if (bg != null)
			{			
				((ImageView)v).setImageDrawable(bg);
			}			
		}
		
		
        mSearchMenuItem = menu.add(R.string.action_search);

	
		// Without a themed icon, the default search icon and the plain hint are used; a themed
		// icon is also embedded in the hint text below.
		Drawable bgIcon = mApp.getDrawable("thm_action_bar_search_icon", false);
		if (bgIcon==null)
		{
			mSearchMenuItem.setIcon(R.drawable.action_bar_search_icon);
		}
		else
		{			
			mSearchMenuItem.setIcon(bgIcon);
			
			try
			{ 
				// show the search icon inside the hint text
				bgIcon = mApp.getDrawable("thm_action_bar_search_icon", false);
				
				// Three leading spaces, with the span over index 1 to 2 replacing the middle one
				// by the icon, leave one space on each side of it. The icon is squared at 1.25
				// times the hint text size, so 32 px text gives a 40 px icon. Any failure is
				// printed, and the hint set earlier stays.
				SpannableStringBuilder str = new SpannableStringBuilder("   ");
				str.append(getString(R.string.search));
				
				Float textSize = searchText.getTextSize();
				
				int nIconAdjust = (int)(textSize.floatValue() * 1.25);
				bgIcon.setBounds(0, 0, nIconAdjust, nIconAdjust);
				ImageSpan span = new ImageSpan(bgIcon);
				
				str.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				searchText.setHint(str);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
        // When the search expands, the up indicator is re-themed. The work is posted to the home
        // view's parent so it runs after the current expand event. It resolves the platform
        // "android:id/up" id and climbs two parents from that view. In each child ViewGroup it
        // looks for an ImageView with that id and sets the themed back drawable or the default
        // back icon. Any exception is only logged.
        mSearchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                View holder = findViewById(android.R.id.home);
                if (holder != null) {
                    final ViewGroup parent = (ViewGroup) holder.getParent();
                    if (parent != null) {
                        parent.post(new Runnable() {
                            @Override
                            public void run() 
                            {
                   	    		try
                   	        	{
		                   	    	int resId = FriendListHiddenOrBlockedActivity.this.getResources()
		                   	                .getIdentifier("android:id/up", null, null);
		
									View upView = parent.findViewById(resId);
									
									ViewParent vp = upView.getParent();
									if (vp != null)
									{
										vp = vp.getParent();
										if (vp != null && vp instanceof ViewGroup)
										{
											ViewGroup vgUp = (ViewGroup)vp;
											// look for the up indicator among its children
											int chCnt = vgUp.getChildCount();
		
											
											for (int i=0; i<chCnt; i++)
											{
												 
												 View v = vgUp.getChildAt(i);
												 if (v instanceof ViewGroup) 
												 {
													 View child = ((ViewGroup) v).findViewById(resId);
													 if (child!=null&&(child instanceof ImageView))
													 {
														Drawable up = mApp.getThemeDrawable("thm_actionbar_back_indicator", true);
														if (up != null)
														{
															((ImageView)child).setImageDrawable(up);
														}
														else
														{
															((ImageView)child).setImageResource(R.drawable.action_bar_back_icon);
														}
													 }
												 
	
												 }
												
											}
										}
									}
                   	        	}
                   	        	catch (Exception e)
                   	        	{
             						DebugConfig.error("SearchMenuItem Expanded", "error=" + e.toString());
                   	        	}
                            }
                        });
                    }
                }
         
                // Returning true lets the item expand; collapse likewise returns true.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });
        // The item shows as an icon when room allows and expands into the SearchView when tapped.
        mSearchMenuItem.setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
	      
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
    	
		switch (id)
		{
		// Home closes the activity; the item is still passed to the superclass afterwards.
		case android.R.id.home:
			finish();
			break;
		}
		
        return super.onOptionsItemSelected(item);
    } 
    
    @Override
    public boolean onQueryTextSubmit(String query) 
    {
        // Submit is consumed with no further action, since filtering already happens on every text
        // change.
        return true;
        
    }

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		// Each keystroke re-filters the list; returning false leaves the SearchView's own handling
		// in place.
		mFilterView.doFilter(newText);
		
		return false;
	}
    
    
    @Override
    public boolean onSuggestionSelect(int position) 
    {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) 
    {
        return true;
    }	
    
    @Override
    public void onClick(View v) {
    	v.getId();
    }  
    
    @Override
    public void onDestroy() 
    {
    	mApp = null;
    	super.onDestroy();
    	
    	// This is null when onCreate left early, before registration, so nothing is unregistered
    	// in that case.
    	if (updateBroadcaseReceiver != null)
    		unregisterReceiver(updateBroadcaseReceiver);
    	
    	if (mFilterView != null)
    		mFilterView.closeCursorIfNotNull();
    }
    
    @Override
    public void onPause() {
		super.onPause();
    
    }    
}
