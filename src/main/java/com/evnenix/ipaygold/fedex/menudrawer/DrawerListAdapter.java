/*
 * Turns a list of DrawerItem objects into drawer rows, filling each row with the item's icon,
 * title and count. The list is kept by reference, so later changes to it show once the adapter is
 * notified.
 */
package com.evnenix.ipaygold.fedex.menudrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;

import java.util.ArrayList;

/**
 * Rows of the drawer list; the icon is hidden for icon 0 and the count when it is empty.
 */
public class DrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DrawerItem> navDrawerItems;

	public DrawerListAdapter(Context context, ArrayList<DrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public DrawerItem getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also used as the row id, so an id stays tied to a row only while the
		// list order stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a null view is inflated; a recycled one is reused. attachToRoot is false
			// because the ListView attaches the row itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView count = (TextView) convertView.findViewById(R.id.count);

		DrawerItem item = navDrawerItems.get(position);
		// Both branches set the visibility, because a recycled row keeps whatever its previous
		// item left.
		if (item.getIcon() != 0) {
			icon.setImageResource(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		title.setText(item.getTitle());
		String s_count = item.getCount(context);
		// A null count is treated like an empty one and hides the count view.
		if (s_count != null && !s_count.isEmpty()) {
			count.setText(s_count);
			count.setVisibility(View.VISIBLE);
		} else {
			count.setVisibility(View.GONE);
		}
		return convertView;
	}
}
