/*
 * Mutable holder for a banner's title, image and web URLs, plus an image-loaded flag that starts
 * false.
 */
package com.norvaro.pica.ui.itemstore.util.datamodel;

public class BannerDataItem {
	public String title = null;
    public String image_url = null;
    public String web_url = null;    
    public boolean isImageLoaded = false;
    
	public BannerDataItem () {
		
	}
}
