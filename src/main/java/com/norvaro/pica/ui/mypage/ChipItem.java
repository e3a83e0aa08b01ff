/*
 * Holds one charge record's date in epoch milliseconds and its chip count.
 */
package com.norvaro.pica.ui.mypage;

public class ChipItem {
	long chipDate = 0;
	int chipNum = 0;
	int kind = 0;
	
	public ChipItem() {
		
	}
}
