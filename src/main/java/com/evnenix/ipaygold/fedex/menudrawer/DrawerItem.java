package com.evnenix.ipaygold.fedex.menudrawer;

import android.content.Context;

/**
 * One row of the drawer: a title, an icon resource (0 for none) and a count ("" shows none).
 */
public class DrawerItem {

	private String title;
	private int icon;
	private String count = "";

	public DrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * @return the count to show for this item; the one last set
	 */
	public String getCount(Context context) {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	/**
	 * Called by the Drawer for an item that has no fragment. The host activity already handles
	 * these items in its OnDrawerItemSelected listener, so the item itself does nothing.
	 */
	public void onClick(Context context) {
	}
}
