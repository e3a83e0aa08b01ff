/*
 * Mutable gift record holding ids, category, image URL, counters and a confirmation flag; strings
 * start null.
 */
package com.norvaro.pica.util.datamodel;

public class EventGroupGiftItem {
	public int id = 0;
	public int giftid = 0;
	public int category = 0;
	public String imgUrl = null;
	public String name = null; // category안에 속한 gift별 이름
	public int plusNum = 0;
	public int minipoint = 0;
	public boolean isConfirmed = false;
	public int selectable = 0;
}
