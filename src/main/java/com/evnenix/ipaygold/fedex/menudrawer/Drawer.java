package com.evnenix.ipaygold.fedex.menudrawer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
	 * The drawer!
	 * Fragment Containing the Navigation Drawer
	 */
	@SuppressLint("ValidFragment")
	public class Drawer extends BaseFragment {

		private int mDrawerLayoutId;
		private int mDrawerListId;
		private int mframeContainerId;
		private int mMenuIconId;

		private int mVisibleFragment = -1;
		private boolean enableTitle = false;
		private boolean isFinalized = false;
		private OnDrawerItemSelected customListener = null;
		private boolean allowOpenDrawer = true;
		
		// ^^
		// Persistent //
		// --

		// Android
		private DrawerLayout mDrawerLayout;
		private ActionBarDrawerToggle mDrawerToggle;
		// Keep track of the parent view of the drawer list
		private View mDrawerViewGroup;
		// Keep track of the drawer list
		private ListView mDrawerList;
		private CharSequence mDrawerTitle;

		private Handler handler = new Handler();
		
		private Runnable closeDrawerRunnable = new Runnable() {
			public void run() {
				closeDrawer();
			}
		};
		
		private Runnable openDrawerRunnable = new Runnable() {
			public void run() {
				openDrawer();
			}
		};
		
		// Adapters (and slide menu items)
		private DrawerListAdapter adapter;
		private List<String> navMenuTitles = new ArrayList<String>();
		private List<Integer> navMenuIcons = new ArrayList<Integer>();
		private List<BaseFragment> fragments = new ArrayList<BaseFragment>();

		private ArrayList<DrawerItem> navDrawerItems = new ArrayList<DrawerItem>();
		
		
		private int MAX_COUNT = 99;
		
		/**
		 * Fragment Constructor
		 */
		public Drawer() {
		}
		
		/**
		 * Item count is the shorter of strings and icons; titles and icons beyond that stay in
		 * their lists without a drawer item. The TypedArray is recycled here, so the caller must
		 * not use it afterwards.
		 */
		public Drawer(FragmentActivity context, String[] strings, TypedArray icons) {
			this();
			
			// Populate the Navigation Drawer with options
			for (String string : strings) {
				navMenuTitles.add(string);
			}
			for (int i = 0; i < icons.length(); i++) {
				navMenuIcons.add(icons.getResourceId(i, -1));
			}

			// Set up the drawer
			for (int i=0; i<strings.length && i<icons.length(); i++) {
				navDrawerItems.add(new DrawerItem(navMenuTitles.get(i), navMenuIcons.get(i)));

				// Set the Fragments list. Fill with nulls
				fragments.add(null);
			}

			// Recycle the typed array
			icons.recycle();
		}
		
		// ^^
		// Initialization // //
		// --
		
		/**
		 * Getter for a saved Drawer fragment, if it exists in given context.
		 * Looks for it inside the given activity's FragmentManager
		 * @param context
		 * @return the saved instance if there is one, or null if no instance is saved
		 */
		public static Drawer getSavedInstance(FragmentActivity context) {
			FragmentManager fm = context.getSupportFragmentManager();
			Drawer savedInstance = null;
			
			try {
				// A fragment under this tag that is not a Drawer raises ClassCastException; that
				// case and NullPointerException both return null.
				savedInstance = (Drawer) fm.findFragmentByTag("drawerFragment");
				
			} catch (ClassCastException e) {
				
			} catch (NullPointerException e) {

			}
			
			return savedInstance;
		}
		
		/**
		 * The four lists share indexes, so every add must append to all of them; fragments gets
		 * null until a fragment is chosen.
		 */
		public void addItem(DrawerItem newItem) {
			//Save
			navDrawerItems.add(newItem);
			navMenuTitles.add(newItem.getTitle());
			navMenuIcons.add(newItem.getIcon());
			fragments.add(null);
		}
		
		/**
		 * Finish initializing the drawer
		 * Saves the view ids and adds this fragment to the given activity
		 * @param context
		 */
		public void finalizeDrawer(FragmentActivity context, int drawerLayoutId, int drawerListId, int frameContainerId, int menuIconId) {
			//Save ids
			this.mDrawerLayoutId = drawerLayoutId;
			this.mDrawerListId = drawerListId;
			this.mframeContainerId = frameContainerId;
			this.mMenuIconId = menuIconId;
			
			FragmentManager fm = context.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			//Remove previous instances
			if (fm.findFragmentByTag("drawerFragment") != null) {
				ft.remove(fm.findFragmentByTag("drawerFragment"));
			}
			
			//Add as a new Fragment
			ft.add(this, "drawerFragment").commit();
		}

		// ^^
		// Fragment // //
		// --

		@Override
		protected List<MyVolleyRequests.TAGS> getTags() {
			// NA
			return null;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Once destroyed, displayView only records the index again until onActivityCreated
			// rebuilds the views.
			isFinalized = false;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			setupActionBar();
			
			mDrawerLayout = (DrawerLayout) context.findViewById(mDrawerLayoutId);
			mDrawerList = (ListView) context.findViewById(mDrawerListId);
			// Takes the DrawerLayout's second child (index 1) as the drawer panel, so the layout
			// must put the drawer after the content view.
			mDrawerViewGroup = mDrawerLayout.getChildAt(1);
			
			mDrawerToggle = new ActionBarDrawerToggle(context, mDrawerLayout, mMenuIconId, 0, 0) {

				@Override
				public void onDrawerClosed(View view) {
					//NA
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					//NA
				}
			};
			
			mDrawerLayout.setDrawerListener(mDrawerToggle);
			mDrawerToggle.syncState();

			// Set the list's click listener
			mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

			mDrawerTitle = context.getTitle();
			
			// Set the adapter for the list view
			adapter = new DrawerListAdapter(context, navDrawerItems);
			mDrawerList.setAdapter(adapter);
			
			isFinalized = true;
			
			// isFinalized is set first so this call shows the index stored before the views
			// existed; with -1 it returns at once.
			displayView(mVisibleFragment);
		}
		
		@SuppressWarnings("deprecation")
		private void setupActionBar() {
			setupActionBar(true);
		}
		
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		private void setupActionBar(boolean enableIcon) {
			if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
				ActionBar bar = context.getActionBar();
				bar.setDisplayHomeAsUpEnabled(enableIcon);
			}
		}

		// ^^
		// Setters // // -- //
		
		public void setMaxCount(int max) {
			// Negative values are ignored. With 0, a count of 0 shows "0" and anything higher
			// shows "0+".
			if (max >= 0) {
				this.MAX_COUNT = max;
			}
		}
		
		// ^^
		// Selecting & Navigating // //
		// --
		
		/**
		 * Slide menu item click listener
		 */
		private class SlideMenuClickListener implements
				ListView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// display view for selected nav drawer item
				displayView(position);
			}
		}
		/**
		 * Diplaying fragment view for selected nav drawer list item
		 * 
		 * @param index
		 *            The position of the item whose fragment will be shown
		 */
		@SuppressLint("NewApi")
		public void displayView(int index) {
			// Out-of-range indexes, including -1, are ignored.
			if (index < 0 || index >= navDrawerItems.size()) {
				return;
			}
			
			// Before onActivityCreated there are no views, so the index is only stored and shown
			// once they exist.
			if (!isFinalized) {
				this.mVisibleFragment = index;
			
			} else if (getVisibleItem() == index) {
				//Already open
				closeDrawer();

			} else {
				// The listener hears about every accepted selection, including items that end up
				// with no fragment.
				if (customListener != null) {
					// Notify custom listener
					customListener.onItemSelected(index);
				}
				
				BaseFragment frag = fragments.get(index);
				if (frag == null) {
					//Fragment for this item index not found
					
					if (customListener != null) {
						//Give custom listener a chance to fill the blanks
						frag = customListener.getDrawerFragment(index);
					}

					// With no fragment from either source, the item handles its own click and
					// mVisibleFragment is left unchanged.
					if (frag == null) {
						//Custom listener still didnt find a fragment for this item
						
						/**
						 * By default just notify the item that it was clicked.
						 */
						closeDrawer(80);
						navDrawerItems.get(index).onClick(context);
						return;
					
					} else {
						//Custom listener has chosen a fragment, save choice
						fragments.set(index, frag);
					}
				}
				
				closeDrawer(80);
				mVisibleFragment = index;

				// update the main content by replacing fragments
				FragmentManager fragmentManager = context.getSupportFragmentManager();
				fragmentManager.beginTransaction()
						.replace(mframeContainerId, frag)
						.commit();

				// update selected item and title
				mDrawerList.setItemChecked(index, true);
				mDrawerList.setSelection(index);
				mDrawerTitle = navMenuTitles.get(index);
				if (enableTitle && Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
					context.getActionBar().setTitle(mDrawerTitle);
				}
			}
		}
		
		public void setShowTitleEnabled(boolean isEnable) {
			enableTitle = isEnable;
		}
		
		public View getDrawerLayout() {
			return mDrawerViewGroup;
		}
		
		/** 
		 * Is the drawer open?
		 * @return true if the drawer isDrawerOpen, false if it's closed
		 */
		public boolean isDrawerOpen() {
			// mDrawerLayout and mDrawerViewGroup are set in onActivityCreated, so this and the
			// other drawer calls need it to have run.
			return mDrawerLayout.isDrawerOpen(mDrawerViewGroup);
		}
		
		/** 
		 * Open the drawer immediately
		 */
		public void openDrawer() {
			// Hides the keyboard first so it does not stay over the opened drawer.
			Utilities.closeKeyboard(mDrawerViewGroup);
			mDrawerLayout.openDrawer(mDrawerViewGroup);
		}
		
		/** 
		 * Close the drawer immediately
		 */
		public void closeDrawer() {
			mDrawerLayout.closeDrawer(mDrawerViewGroup);
		}
		
		/**
		 * Closes currently open fragment (if there is one)
		 * @return true if there was a fragment to close
		 */
		public boolean closeVisibleFragment() {
			boolean ans = false;
			
			if (context != null) {
		        BaseFragment frag = getVisibleFragment();
		    	if (frag != null) {
			        
		    		// A fragment that consumes back stays visible, but the event still counts as
		    		// handled.
		    		if (frag.onBackPressed() == true) {
			    		//Subscreen (base fragment) overrides the default onBackPressed
			    		//Nothing to do here
			    	
		    		} else {
		    			//Remove Fragment
				        FragmentManager fragmentManager = context.getSupportFragmentManager();
			            fragmentManager.beginTransaction()
			            	.remove(frag)
			            	.commit();
			            
			            // Reset so the next displayView of this index replaces the fragment
			            // instead of only closing the drawer.
			            mVisibleFragment = -1;
		    		}
			        
			        ans = true;
		    	}
			}
        	
			return ans;
		}
		
		/**
		 * Open the drawer after the given delay
		 */
		public void openDrawer(long delay) {
			// Each call posts another run of the same runnable; earlier posts are not removed.
			handler.postDelayed(openDrawerRunnable, delay);
		}
		
		/**
		 * Close the drawer after the given delay
		 */
		public void closeDrawer(long delay) {
			handler.postDelayed(closeDrawerRunnable, delay);
		}
		
		/** 
		 * Get the index of the fragment that is now open
		 * @return index of the fragment that is now open; -1 if none is open 
		 */
		public int getVisibleItem() {
			// An index with no stored fragment counts as nothing visible, so reselecting it goes
			// through the full selection path again.
			if (mVisibleFragment == -1 || fragments.size() == 0 || fragments.get(mVisibleFragment) == null) {
				return -1;
			
			} else {
				return mVisibleFragment;
			}
		}
		
		/** 
		 * Get the fragment that is now open
		 * @return the fragment that is now open. null if none is open 
		 */
		public BaseFragment getVisibleFragment() {
			if (getVisibleItem() == -1) {
				return null;

			} else {
				return fragments.get(mVisibleFragment);
			}
		}
		
		/**
		 * If the drawer is isDrawerOpen, close it
		 * If the drawer is closed, open it
		 */
		public void toggleDrawer() {
			if (!isDrawerOpen()) {
				openDrawer();
				
			} else {
				closeDrawer();
			}
		}
		
		/** 
		 * Passes the options item event to the drawer toggle,
		 * and if it wasn't handled there, to the visible fragment.
		 * Closes the keyboard if the event was handled.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			/* Pass the event to ActionBarDrawerToggle, if it returns
			  true, then it has handled the app icon touch event
			 */
			boolean ans = mDrawerToggle.onOptionsItemSelected(item);
	
			// The drawer toggle gets the event first; the visible fragment only sees it if the
			// toggle did not handle it.
			if (!ans) {
	        	//Try letting current fragment handle the option
	        	BaseFragment frag = getVisibleFragment();
	        	if (frag != null) {
	        		ans = frag.onOptionsItemSelected(item);
	        	}
			}
			
			if (ans) {
				//event was handled
				Utilities.closeKeyboard(mDrawerLayout);
			}
			
			return ans;
		}
	
		/** 
		 * Close drawer if open.
		 * If drawer is closed, tries to close the visible fragment.
		 * If drawer is closed and theres no visible fragment, return false so the activity can handle the event
		 * You can override in nested fragment to handle the event before the Drawer gets a chance to,
		 * but make sure to call this default onBackPressed function in your implementation in order for the Drawer to close
		 */
		@Override
		public boolean onBackPressed() {
			boolean ans = false;
			
			// Back closes an open drawer first; only a closed drawer passes the event to the
			// visible fragment.
			if (isDrawerOpen()) {
				closeDrawer();
	    		ans = true; //drawer handled the event
	    
        	} else {
        		//Let visible fragment handle the onBasPressed if it wants to
        		ans = closeVisibleFragment();
        	}
			
			return ans;
		}
	
		/**
		 * When using the ActionBarDrawerToggle, you must call it during
		 * onPostCreate() and onConfigurationChanged()...
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
			
		/**
		 * Called on the containing Activity's onKeyDown
		 * @param keyCode
		 * @return true if key was consumed, false otherwise
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_MENU && allowOpenDrawer) {
	            toggleDrawer();
	            return true;
	        }
			else return false;
		}

		// ^^
		// Data // //
		// --

		/**
		 * Reload everything
		 */
		public void refresh() {
			//Update all items count
			for (DrawerItem navItem : navDrawerItems) {
				navItem.setCount(navItem.getCount(context));
			}
			
			// The adapter is created in onActivityCreated, so refresh needs that to have run.
			adapter.notifyDataSetInvalidated();
		}
		
		public void setCount(int index, int count) {
			if (index >= 0 && index < navDrawerItems.size()) {
				navDrawerItems.get(index).setCount(countToString(count));
			}
		}

		// ^^
		// Custom Listener // //
		// --

		public static interface OnDrawerItemSelected {
		    /** Called by the Drawer when an item is selected
		     *   "index" parameter is set to the index of the item that was selected */
		    public void onItemSelected(int index);
		    
		    /** Called when there is no fragment saved for the selected item */
		    public BaseFragment getDrawerFragment(int index);
		}

		public void setOnDrawerItemClickListener(OnDrawerItemSelected newListener) {
			customListener = newListener;
		}
		
		public void setAllowToOpenDrawer(boolean isAllowed) {
			allowOpenDrawer = isAllowed;
			setupActionBar(isAllowed);
			if (isAllowed) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			} else {
				// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and stops it from being swiped
				// open.
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}

		// ^^
		// Helper (Android) // //
		// --
		private String countToString(int count) {
			// With MAX_COUNT 99, 99 gives "99" and 150 gives "99+". Negative counts are shown as
			// they are.
			return count <= MAX_COUNT? String.valueOf(count) : MAX_COUNT + "+";
		}
	}
