/*
 * Supplies the views for an action-bar navigation spinner built from a list of SpinnerNavItem
 * entries. getView builds the collapsed header, which shows only the title, and getDropDownView
 * builds each list row with an icon and a title. Both methods first ask the application for themed
 * drawables and color lists by name. When the theme returns null they fall back to bundled
 * resources or white. The adapter never changes selIndex itself, so the caller sets it through
 * setSelIndex, and getDropDownView compares it with each position to choose the selected icon and
 * text color.
 */
package com.norvaro.pica.actionbar.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaro.pica.R;
import com.norvaro.pica.actionbar.model.SpinnerNavItem;
import com.norvaro.pica.app.ImApp;

import java.util.ArrayList;

/**
 * navigation adapter for action bar 
 * */
public class TitleNavigationAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Starts at 0, so the first row is styled as selected until setSelIndex is called.
	 */
	private int selIndex = 0;
	private ImApp mApp;
	private ArrayList<SpinnerNavItem> spinnerNavItem;
	/**
	 * These two view fields are overwritten on every getView and getDropDownView call, so they
	 * only point at the last view built.
	 */
	private TextView txtTitle;
	private ImageView imgIcon;

	public TitleNavigationAdapter(Context context,
			ArrayList<SpinnerNavItem> spinnerNavItem) {
		this.spinnerNavItem = spinnerNavItem;
		this.context = context;
		// The context must be an Activity whose Application is ImApp, or this cast throws
		// ClassCastException.
		mApp = (ImApp) ((Activity) context).getApplication();
	}

	@Override
	public int getCount() {
		return spinnerNavItem.size();
	}

	@Override
	public Object getItem(int index) {
		return spinnerNavItem.get(index);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply its position in the list.
		return position;
	}

	// view holder class
	class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new layout is inflated only when the spinner has no recycled view to pass in;
		// otherwise the old view is refilled.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(
					R.layout.actionbar_title_spinner_header_view, null);
		}

		txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		txtTitle.setText(spinnerNavItem.get(position).getTitle());

		// The themed or fallback background goes on the parent spinner rather than on the returned
		// view.
		Drawable background =  mApp.getThemeDrawable("thm_action_bar_spinner_bg", true);
		if(background!=null)
		{
			 // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				 parent.setBackground(background);
			     } else {
			         parent.setBackgroundDrawable(background);
			     }
			
		}
		else
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				 parent.setBackground(context.getResources().getDrawable(R.drawable.actionbar_spinner));
			     } else {
			         parent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.actionbar_spinner));
			     }
		}
		
		
		ColorStateList titleColor_CSL = mApp.getThemeColorStateList("thm_action_bar_title_font_color", true);
		if(titleColor_CSL!=null)
		{
			txtTitle.setTextColor(titleColor_CSL);
		}
		else
		{
			txtTitle.setTextColor(Color.WHITE);
		}
		return convertView;
	}

	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.actionbar_title_spinner_view,
					null);
		}

		imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		
		Drawable drawable = null;
		// Only positions 0 to 2 have themed icons. Any other position leaves drawable null and
		// takes the resource-icon branch below.
		switch (position) {
		case 0:
			if(selIndex ==0)
			{
				
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_picatalk_friend_sel_icon", true);	
			}
			else 
			{
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_picatalk_friend_icon", true);
				
			}
			break;
		case 1:
			if(selIndex ==1)
			{
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_online_friend_sel_icon", true);	
			}
			else
			{
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_online_friend_icon", true);
				
			}
			break;
		case 2:
			if(selIndex ==2)
			{
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_phone_friend_sel_icon", true);	
			}
			else
			{
				drawable = mApp.getThemeDrawable("thm_action_bar_drop_down_phone_friend_icon", true);
				
			}
			break;
	
		default:
			break;
		}
		
		// A themed icon also makes the text color come from the theme, so theme icons and theme
		// colors are applied together.
		if(drawable!=null)
		{
			imgIcon.setImageDrawable(drawable);
			if(selIndex ==position)
			{
				ColorStateList titleColor_CSL = mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_sel_color", true);
				if(titleColor_CSL!=null)
				{
					txtTitle.setTextColor(titleColor_CSL);	
				}
				else
				{
					txtTitle.setTextColor(context.getResources().getColor(
							R.color.actionbar_spinner_item_text_sel_color));
				}
				
			}
			else
			{
				ColorStateList titleColor_CSL = mApp.getThemeColorStateList("thm_action_bar_drop_down_item_text_color", true);
				if(titleColor_CSL!=null)
				{
					txtTitle.setTextColor(titleColor_CSL);
				}
				else
				{
					txtTitle.setTextColor(Color.WHITE);
				}
				
			}
		}
		else{
		// With no themed icon, the icons come from the SpinnerNavItem resource ids, and the
		// selected row gets the resource color instead of white.
		if (selIndex == position) {
			imgIcon.setImageResource(spinnerNavItem.get(position)
					.getSelIcon());

			txtTitle.setTextColor(context.getResources().getColor(
					R.color.actionbar_spinner_item_text_sel_color));
		} else {

			imgIcon.setImageResource(spinnerNavItem.get(position)
					.getIcon());

			txtTitle.setTextColor(Color.WHITE);
		}
		}
		txtTitle.setText(spinnerNavItem.get(position).getTitle());

		// If the theme has no row background, the parent gets a solid color from resources instead
		// of a drawable.
		Drawable background =  mApp.getThemeDrawable("thm_action_bar_drop_down_item_bg", false);
		if(background!=null)
		{
			 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				 parent.setBackground(background);
			     } else {
			         parent.setBackgroundDrawable(background);
			     }
		}
		else
		{
			 parent.setBackgroundColor(context.getResources().getColor(
					R.color.actionbar_spinner_item_bg_color));	
		}
		
		return convertView;
	}

	/**
	 * This does not notify the adapter, so rows that are already built keep their old styling
	 * until they are drawn again.
	 */
	public void setSelIndex(int index) {
		selIndex = index;
	}
}
