/*
 * Mutable record for a store item: int state and type from the constants below, identifiers,
 * display text, cost, count, start date and a bought flag.
 */
package com.norvaro.pica.ui.itemstore.util.datamodel;

public class ItemStoreItem {
	/**
	 * EmoticonFragment tests state against the literal 1 and writes 1 or 2, so these values must
	 * stay as set.
	 */
	public static int STATE_NORMAL = 0;
	public static int STATE_DOWNLOADED = 1;
	public static int STATE_DOWNLOADING = 2;
	
	
	public static int TYPE_STICKER = 0;
	public static int TYPE_THEME = 1;
    
    // state
    public int state = STATE_NORMAL;	
    public int type = TYPE_STICKER;
    
    public String id = null;
    public String key = null;
    
    public String shortname = null;
    public String image_names[];
    public String title = null;
    public String ownername = null;
	
    public float cost = 0;
    public int count = 0;
	
    public long startDate = 0;
	
    public boolean isBought = false;
	
	public ItemStoreItem () {
		
	}
}
