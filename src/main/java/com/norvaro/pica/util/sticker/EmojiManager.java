/*
 * Process-wide holder of the sticker-set list, created lazily by getInstance with the first
 * Context it receives. initEmojiList replaces the list with rows read from the sticker content
 * provider, and callers then look sets up by category or by index. getEmojiList hands out the live
 * list itself, so changes made through it or through putEmoji are seen by every caller.
 */
package com.norvaro.pica.util.sticker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvaro.pica.app.im.provider.Imps;

import java.util.ArrayList;
import java.util.List;

public class EmojiManager {
	private static EmojiManager mInstance = null;
	private Context mContext;
	private List<Emoji> mEmojiList = new ArrayList<Emoji>(); 
	
	private EmojiManager(Context c) {
		mContext = c;
	}
	
	public List<Emoji> getEmojiList() {
		return mEmojiList;
	}
	
	/**
	 * Adds the set only if no entry already has the same category; a duplicate returns false,
	 * otherwise the result of add.
	 */
	public boolean putEmoji(Emoji e) {
		try {
			for(int i = 0; i < mEmojiList.size(); i++) {
				Emoji curEmoji = mEmojiList.get(i);
				
				if(curEmoji.category.equals(e.category)) {
					return false;
				}
			}
		} catch(Exception e1) {
			e1.printStackTrace();
		}
		return mEmojiList.add(e);
	}
	
	/**
	 * Later calls ignore their context and return the first instance.
	 */
	public static synchronized EmojiManager getInstance(Context context){
		if(mInstance == null) {
			mInstance = new EmojiManager(context);
		}
		return mInstance;
	}
	
	public void clear() {
		mEmojiList.clear();
	}
	
	public void initEmojiList() {
		// Clearing first means a reload never keeps stale sets, even if the query returns no rows.
		mEmojiList.clear();
		
		 Uri.Builder builder = Imps.Stickers.CONTENT_URI.buildUpon();
		 // only stickers whose state is 1, in display order
		 Cursor c = mContext.getContentResolver().query(builder.build(),
	                new String[] {
	        			"name",
	        			"category",
	        			"scount",
	                },
	                "state=?",
	                new String[] { String.valueOf(1) },
	                "show_order"
	         );
		 
		 if(c != null) {
			 while(c.moveToNext()) {
				 String name = c.getString(0);
				 String category = c.getString(1);
				 int scount = c.getInt(2);
				 		
				 // Rows with a null name or category are skipped, so the list can be shorter than
				 // the cursor.
				 if(name != null && category != null) {
					 Emoji emoji = new Emoji();
					 emoji.name = name;
					 emoji.category = category;
					 emoji.scount = scount;
					
					 mEmojiList.add(emoji);
				 }
			 }
		 }
		 
		 if(c != null) {
			 c.close();
		 }
	}
	
	/**
	 * Linear search by category; returns null when no entry matches.
	 */
	public Emoji getEmoji(String key) {
		Emoji emoji = null;
		for(int i=0; i< mEmojiList.size(); i++) {
			emoji = mEmojiList.get(i);
			if(emoji != null && emoji.category != null && emoji.category.equals(key)) {
				return emoji;
			}
		}
		return null;
	}
	
	public Emoji getEmoji(int location) {
		// A location at or past the end returns null rather than throwing.
		if(mEmojiList.size() > location) {
			return mEmojiList.get(location);
		}
		return null;
	}
}
