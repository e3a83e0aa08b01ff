/*
 * Shows one tab per sticker category name, each tab an image loaded from that category's 0.png
 * through the loader shared on MessageView. addItem and removeAll change the list and refresh it,
 * and setSelPosition marks one tab with a different background color. Names are resolved to sets
 * through EmojiManager, so that list must be loaded before tabs can show icons; a name with no
 * matching set shows an empty tab.
 */
package com.norvaro.pica.util.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.norvaro.pica.R;
import com.norvaro.pica.global.GlobalConstrants;
import com.norvaro.pica.util.StickerBitmapBackgroundLoader;
import com.norvaro.pica.views.MessageView;

import java.util.ArrayList;
import java.util.List;

public class EmojiTabAdapter extends ArrayAdapter<String> {
	private List<String> m_items = new ArrayList<String>();
	private BitmapFactory.Options bmOptionsTabSticker = new BitmapFactory.Options();
	private Context mContext;
	private int sel_position;
	
	
	public EmojiTabAdapter(Context context, int textViewHorMargin) {
		super(context, 0);
		mContext = context;
		
		bmOptionsTabSticker.inDither = false;
		bmOptionsTabSticker.inJustDecodeBounds = false;
		bmOptionsTabSticker.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// Creates the shared loader only if no other code has created it yet.
		if(MessageView.mStickerBitmapBackgroundLoader == null) {
			MessageView.mStickerBitmapBackgroundLoader = new StickerBitmapBackgroundLoader(context);
		}
	}

	public void setSelPosition(int pos) {
		// Refreshing redraws every tab so the old selection loses its highlight.
		sel_position = pos;  
		notifyDataSetChanged(); 
	}
	
	public int getSelPosition() { 
		return sel_position;
	}
	
	public void removeAll() {
		m_items.clear();
		notifyDataSetChanged();
	}

	public void addItem(String category) {
		// Null names are ignored so getItem never returns null for a valid position.
		if (category != null) {
			m_items.add(category);
			notifyDataSetChanged();
		}
	}

	public int getCount() {
		return m_items != null ? m_items.size() : 0;
	}

	public String getItem(int position) {
		return m_items != null ? m_items.get(position) : null;
	}

	public long getItemId(int position) {
		// The id is the category string's hash, so two tabs with the same name share an id.
		return m_items != null ? m_items.get(position).hashCode() : 0;
	}
	
	public boolean isEnabled (int position) {
		// Every item reports disabled, so the list does not deliver item clicks for tabs;
		// selection changes only through setSelPosition.
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A holder is built and tagged only for a new view; a recycled view reuses the holder
		// stored in its tag.
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			convertView = vi.inflate(R.layout.chat_room_emoticon_tab_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImgTab = (ImageView)convertView.findViewById(R.id.tab_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String category = getItem(position);
		Emoji emoji = EmojiManager.getInstance(mContext).getEmoji(category);
		
		if(sel_position == position)
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.chat_bottom_panel_btn_color_sel));
		else
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.chat_bottom_panel_btn_color));
			
		// The background is set on every call so recycled views never keep another tab's selection
		// color.
		if(emoji != null) {
			MessageView.mStickerBitmapBackgroundLoader.loadEmojiTabBitmap(GlobalConstrants.STICKER_DIR_PATH + emoji.category + "/" + "0" + ".png", viewHolder.mImgTab, null);
		} else {
			// Without a matching set, the view is removed from the loader's mImageViews and
			// cleared so a recycled tab does not keep an earlier icon.
			StickerBitmapBackgroundLoader.mImageViews.remove(viewHolder.mImgTab);
			viewHolder.mImgTab.setImageDrawable(null);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView mImgTab;
	}
}
