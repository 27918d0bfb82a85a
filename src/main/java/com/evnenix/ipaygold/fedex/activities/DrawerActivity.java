package com.evnenix.ipaygold.fedex.activities;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.menudrawer.Drawer;
import com.evnenix.ipaygold.fedex.menudrawer.DrawerItem;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;

/**
 * The base activity that holds the drawer
 * 
 */
public abstract class DrawerActivity extends ViewPagerActivity implements
		Drawer.OnDrawerItemSelected {

	/**
	 * Created or restored in onCreate, so every other method assumes it is non-null.
	 */
	private Drawer drawer;

	/**
	 * When false, the action-bar home button skips the drawer and goes straight to the superclass.
	 */
	private boolean allowLogoToOpenDrawer = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDrawer();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		updateDrawerTitle();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean allow = true;
		// With the logo blocked, the drawer never sees the click.
		if (!allowLogoToOpenDrawer) 
		{
			 allow = super.onOptionsItemSelected(item);
		} 
		else 
		{
			// if drawer open, return drawer click
			if (!drawer.onOptionsItemSelected(item)) 
			{

				try {
					// Home is handled only if the drawer did not consume it. NavUtils throws
					// IllegalArgumentException when no parent activity is declared, and that case
					// falls through to the default handling below.
					if (item.getItemId() == android.R.id.home) {
						NavUtils.navigateUpFromSameTask(this);
						return allow;
					}

				} catch (IllegalArgumentException e) {
				}

				drawer.closeDrawer();
				return super.onOptionsItemSelected(item);
			} 
		}

		return allow;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		drawer.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawer.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A drawer restored in createDrawer skips initDrawer, so the click listener is bound again
		// here.
		drawer.setOnDrawerItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return drawer.onKeyDown(keyCode, event) ? true : super.onKeyDown(
				keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (drawer.onBackPressed()) {
			 // The drawer consumed Back. With no drawer fragment left on top, the pager page is
			 // told it is visible again.
			 if (getVisibleDrawerFragment()==null)
			 {
				 getVisiblePage().onPageIn();
			 }
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * updated drawer texts
	 */
	protected void updateDrawerTitle() {
		String terminalName = LoginUtils.getTerminalName(this);

		// drawer's title
		TextView drawerTitle = (TextView) drawer.getDrawerLayout()
				.findViewById(R.id.welcome);
		String welcome = getString(R.string.drawer_welcome);

		if (terminalName != null) {
			// trim drops the joining space when either part is empty, e.g. "Welcome" + " " + ""
			// gives "Welcome".
			drawerTitle.setText((welcome + " " + terminalName).trim());
		} else {
			drawerTitle.setText((welcome + " " + getString(R.string.drawer_guest)).trim());
		}
	}

	/**
	 * Display view and close drawer if opened
	 * 
	 * @param position
	 */
	protected void selectDrawerItem(int position) {
		drawer.displayView(position);
	}

	/**
	 * close drawer visible fragment if open
	 * 
	 * @return true if drawer was open and closed
	 */
	public boolean closeDrawerVisibleFragment() {
		return drawer.closeVisibleFragment();
	}

	@Override
	protected void selectPage(PAGER_FRAGMENT page) {
			super.selectPage(page);
		
		// A drawer fragment is closed only after the page switch. A missing visible page is
		// ignored.
		if (closeDrawerVisibleFragment()) {
			 try
			 {
				 getVisiblePage().onPageIn();
			 }
			 catch(NullPointerException ex)
			 {
			 }
		}
	}

	/**
	 * @return the fragment that is visible in drawer if exists
	 */
	protected BaseFragment getVisibleDrawerFragment() {
		return drawer.getVisibleFragment();
	}

	/**
	 * Creates drawer or restores it if it is a configuration change
	 */
	private void createDrawer() {
		// trying to get from saved instance
		drawer = Drawer.getSavedInstance(this);

		// A restored drawer still has to be bound to this activity's new views through
		// finalizeDrawer.
		if (drawer == null) {
			drawer = initDrawer();
		} else {
			finalizeDrawer();
		}
	}

	/**
	 * Unlike initDrawer, this never recycles the icon array.
	 */
	public void refreshDrawer() {
		String[] navMenuTitles = getResources().getStringArray(
				R.array.drawer_titles);
		TypedArray navMenuIcons = getResources().obtainTypedArray(
				R.array.drawer_icons);
		drawer = new Drawer(this, navMenuTitles, navMenuIcons);
		drawer.addItem(new DrawerItem(getString(R.string.fedex_drawer_logout), 0));
		finalizeDrawer();
		drawer.setOnDrawerItemClickListener(this);
	}

	/**
	 * Initialize a drawer using the String arrays from strings.xml
	 */
	public Drawer initDrawer() {

		String[] navMenuTitles = getResources().getStringArray(
				R.array.drawer_titles);
		TypedArray navMenuIcons = getResources().obtainTypedArray(
				R.array.drawer_icons);
		// Must be read before the field is reassigned. The icons are recycled only when no drawer
		// existed before this call.
		boolean recycle = (drawer == null);
		// creating drawer with titles and icons
		drawer = new Drawer(this, navMenuTitles, navMenuIcons);

		// add logout item
		drawer.addItem(new DrawerItem(getString(R.string.fedex_drawer_logout),
				0));

		if (recycle) {
			try {
				navMenuIcons.recycle();
			} catch (RuntimeException e) {
				// recycling failures are ignored
			}
		}
		
		finalizeDrawer();
		drawer.setOnDrawerItemClickListener(this);

		return drawer;
	}

	/* common for initDrawer & createDrawer after the actual drawer creation */
	private void finalizeDrawer() {
		drawer.finalizeDrawer(this, R.id.drawer_layout, R.id.list_slidermenu,
				R.id.frame_container, R.drawable.ic_menu_drawer);
	}

	/**
	 * Allow / disallow drawer opening
	 * 
	 * @param allowOpening
	 */
	public void setAllowToOpenDrawer(boolean allowOpening) {
		// The local flag and the drawer's own flag are kept in step.
		allowLogoToOpenDrawer = allowOpening;
		drawer.setAllowToOpenDrawer(allowOpening);
	}
}
