/*
 * Immutable holder for one navigation entry: a title plus two drawable resource ids, one for the
 * normal state and one for the selected state.
 */
package com.norvaro.pica.actionbar.model;

/**
 * navigation item model for action bar 
 * */
public class SpinnerNavItem {

	private String title;
	private int icon;
	private int sel_icon;
	public SpinnerNavItem(String title, int icon, int sel_icon) {
		this.title = title;
		this.icon = icon;
		this.sel_icon=sel_icon;
	}
	public String getTitle() {
		return this.title;
	}
	public int getIcon(){
		return this.icon;
	}
	public int getSelIcon(){
		return this.sel_icon;
	}
}
