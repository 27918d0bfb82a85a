/*
 * Hosts the app's main pages in a swipeable pager whose page order is fixed by the PAGER_FRAGMENT
 * enum, where each constant's ordinal is its page position. SectionsPagerAdapter builds a page
 * fragment on demand and remembers the tag the fragment manager gave it, so the activity can find
 * live pages by position. A page-change listener tells each BaseFragment when it becomes visible
 * or hidden, and keeps the action bar tab and title in step. Subclasses must call setupViewPager
 * after their layout is set, because every other helper dereferences the pager or adapter it
 * creates.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fedex.FedexAWBFragment;
import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.fragments.ClientsFragment;
import com.evnenix.ipaygold.fedex.fragments.ItemsFragment;
import com.evnenix.ipaygold.fedex.fragments.PaymentFragment;
import com.evnenix.ipaygold.fedex.fragments.ReportsFragment;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyViewPager;

public abstract class ViewPagerActivity extends ActionBarActivity {

	/**
	 * Declaration order is the page order, so reordering constants moves pages, and the menu and
	 * back handling follow automatically.
	 */
	public enum PAGER_FRAGMENT{
		REPORTS(R.string.fragment_title_reports),
		ITEMS(R.string.fragment_title_items),
		CLIENTS(R.string.fragment_title_customers),
		FEDEX(R.string.fragment_title_fedex),
		PAYMENT(R.string.fragment_title_payment);
		
		private final int resId;
		
		private PAGER_FRAGMENT(int resId) {
			this.resId = resId;
		}
		
		public int getResId() {
			return resId;
		}
		
		/**
		 * values() is indexed directly, so an ordinal outside 0..4 throws
		 * ArrayIndexOutOfBoundsException rather than returning null.
		 */
		public static PAGER_FRAGMENT ordinalToFragment(int ordinal) {
			return values()[ordinal];
		}
	}

	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link FragmentPagerAdapter} derivative, which will keep every
	 * loaded fragment in memory. If this becomes too memory intensive, it
	 * may be best to switch to a
	 * {@link android.support.v4.app.FragmentStatePagerAdapter}.
	 */
	protected SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	protected MyViewPager mViewPager;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only three menu ids are handled here; each returns true to mark the item consumed, and
		// anything else goes to the superclass.
		switch (item.getItemId()) {
		case R.id.menu_reports:
			selectPage(PAGER_FRAGMENT.REPORTS);
			break;
		case R.id.menu_itemlist:
			selectPage(PAGER_FRAGMENT.ITEMS);
			break;
		case R.id.menu_clientlist:
			selectPage(PAGER_FRAGMENT.CLIENTS);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Maps page position to the fragment-manager tag recorded in instantiateItem, which
		 * getFragment prefers over the built tag.
		 */
		SparseArray<String> posToKey;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
			posToKey = new SparseArray<String>();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass either reattaches a fragment already in the manager or calls getItem,
			// so the tag is recorded whichever path supplied it.
			BaseFragment frag = (BaseFragment) super.instantiateItem(container, position);
			String key = frag.getTag();
			posToKey.put(position, key);
			return frag;
		}

		@Override
		public Fragment getItem(int position) {
			
			// Reuses a fragment the manager already holds for this position, and creates a new
			// page only when none exists.
			BaseFragment frag = getFragment(position);
			
			if (frag == null) {
			
				switch (PAGER_FRAGMENT.ordinalToFragment(position)) {
				case REPORTS:
					frag = new ReportsFragment();
					break;
				case ITEMS:
					frag = new ItemsFragment();
					break;
				case CLIENTS:
					frag = new ClientsFragment();
					break;
				case FEDEX:
					frag = new FedexAWBFragment();
					break;
				case PAYMENT:
					frag = new PaymentFragment();
					break;
				}
			}
			
			return frag;
		}

		@Override
		public int getCount() {
			return PAGER_FRAGMENT.values().length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int stringId = PAGER_FRAGMENT.values()[position].getResId();
			// A non-positive resource id yields an empty title instead of a failed resource
			// lookup.
			return (stringId > 0) ? getString(stringId) : "";
		}
		
		public BaseFragment getVisibleFragment() {
			return getFragment(mViewPager.getCurrentItem());
		}
		
		public BaseFragment getFragment(PAGER_FRAGMENT tab) {
			return getFragment(tab.ordinal());
		}
		
		public BaseFragment getFragment(int pos) {
			
			BaseFragment fragment = null;
			
			if (mViewPager != null) {
				String tag = posToKey.get(pos);
				
				// When no tag was recorded yet, falls back to the tag FragmentPagerAdapter itself
				// assigns, "android:switcher:" plus pager id plus position, e.g.
				// "android:switcher:2131230800:3" for FEDEX.
				if (tag == null)
					tag = "android:switcher:" + mViewPager.getId() + ":" + pos;
				
				fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
			}
			
			return fragment;
		}
		
	}
	
	protected void setupViewPager() {
		
		// Create the adapter that will return a fragment for each of the
		// primary sections of the app.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (MyViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager
				.setDrawingCacheBackgroundColor(getResources().getColor(
						android.R.color.white));
		mViewPager.setDrawingCacheEnabled(true);
		// Keeps three pages on each side alive; from REPORTS (0) that holds pages 0 to 3, so
		// PAYMENT (4) may be destroyed and recreated.
		mViewPager.setOffscreenPageLimit(3);
		
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			// -1 means no page has been announced yet; afterwards it holds the position last given
			// onPageIn.
			int prevVisible = -1;
			
			@Override
			public void onPageSelected(int position) {

			}
			
			@Override
			@SuppressLint("NewApi")
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
				// if this is first time it is visible
				if (prevVisible == -1) {
					// On the very first scroll callback the current page is announced with
					// onPageIn without a matching onPageOut.
					prevVisible = mViewPager.getCurrentItem();
					BaseFragment frag = mSectionsPagerAdapter.getFragment(position);
					if (frag != null)
						frag.onPageIn();
				} else if (prevVisible != position && positionOffset == 0
						&& positionOffsetPixels == 0) {// scroll stopped
					// and this is different from prev
					if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
						try {
							// Failures from a missing action bar or one without tab navigation are
							// ignored, so the page switch still goes ahead.
							getActionBar().setSelectedNavigationItem(position);
						} catch (IllegalStateException ise) {
						} catch (NullPointerException ne) {
						}
					}
					BaseFragment frag = mSectionsPagerAdapter.getFragment(prevVisible);
					if (frag != null) // only if prev wasn't null
						frag.onPageOut();
					// and update the new current, since it is visible
					frag = mSectionsPagerAdapter.getFragment(position);
					if (frag != null)
						frag.onPageIn();

					prevVisible = position;
				}
				// title
				setActionbarTitle(PAGER_FRAGMENT.ordinalToFragment(mViewPager.getCurrentItem()).getResId());
			}
		});
		

	}
	
	@Override
	public void onBackPressed() {
		try {
			// The visible page gets the first chance to consume back; if no fragment is found yet,
			// the NullPointerException is caught and normal handling continues.
			if (mSectionsPagerAdapter.getVisibleFragment().onBackPressed())
				return;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// Back from any other page returns to FEDEX, and only back on FEDEX itself leaves the
		// activity.
		if (PAGER_FRAGMENT.ordinalToFragment(mViewPager.getCurrentItem()) != PAGER_FRAGMENT.FEDEX) {
			selectPage(PAGER_FRAGMENT.FEDEX);
		} else
			super.onBackPressed();
	}

	protected void selectPage(PAGER_FRAGMENT page) {
		mViewPager.setCurrentItem(page.ordinal());
	}
	
	protected void setSwipeEnabled(boolean enable) {
		mViewPager.setSwipeEnabled(enable);
	}
	
	protected BaseFragment getVisiblePage() {
		return mSectionsPagerAdapter.getVisibleFragment();
	}
	
	protected BaseFragment getPage(PAGER_FRAGMENT page) {
		return mSectionsPagerAdapter.getFragment(page);
	}
}
