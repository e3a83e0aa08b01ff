/*
 * Mutable sticker-set record; the adapters treat scount as the number of images in the category.
 */
package com.norvaro.pica.util.sticker;

public class Emoji {
	public String name;
	public String category;
	public int scount;
	public int state;
}
