/*
 * Abstract list screen that shows BaseItem rows through a SearchItemsAdapter, with a search
 * submenu that filters that adapter, optional pull to refresh and a delete mode. onViewCreated
 * builds the adapter on an empty list and wires the views. Subclasses then supply data through
 * populateList, addItem and removeItem, and respond to taps through onItemClicked and
 * openAddItemScreen. Delete mode checks every row and swaps the delete and revert menu items, so
 * onCreateOptionsMenu must have run before delete mode is opened.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.SearchItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.SearchSubmenu;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchListFragment extends ActionBarFragment implements
		BaseItem.OnDeleteItemListener, SwipeRefreshLayout.OnRefreshListener {

	ListView listView;
	SearchSubmenu searchMenu;
	MenuItem deleteMenuItem;
	MenuItem revertMenuItem;
	SwipeRefreshLayout swipeLayout;

	private SearchItemsAdapter adapter;
	private boolean inDeleteMode = false;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initialize views
		searchMenu = (SearchSubmenu) mLayout.findViewById(R.id.search_submenu);
		listView = (ListView) mLayout.findViewById(R.id.list);

		// add pull to refresh if needed
		swipeLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.swipe_refresh_layout);
		if (swipeLayout != null)
			initializeSwipeToRefreshLayout();

		// The adapter starts empty; rows arrive only when a subclass calls populateList or
		// addItem.
		List<BaseItem> items = new ArrayList<BaseItem>();
		adapter = new SearchItemsAdapter(context, items, listView);

		// connect search menu to views and setup everything
		if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB))
			searchMenu.setActionBar(getActionBar());
		searchMenu.setContainingLayout(mLayout);
		searchMenu.setSearchFilter(adapter.getFilter());
		searchMenu.setHint(getSearchHint());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added, so the list position equals the adapter position. The
				// footer sits after all rows and is added as not selectable.
				onItemClicked(adapter.getItem(position));
			}
		});

		View footer = context.getLayoutInflater().inflate(R.layout.zigzag_footer, listView, false);
		listView.addFooterView(footer, null, false);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.deleteMenuItem = menu.findItem(R.id.delete);
		this.revertMenuItem = menu.findItem(R.id.revert);
	}

	@Override
	public void onPageOut() {
		// Leaving the page ends delete mode first, so no row stays checked when the user comes
		// back.
		super.onPageOut();
		closeDeleteMode();
		searchMenu.onPageOut();
	}

	@Override
	protected void onActionBarItemSelected(BUTTON button) {
		switch (button) {
			case add:
				openAddItemScreen();
				break;

			case delete:
				openDeleteMode();
				break;

			case revert:
				closeDeleteMode();
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		// Back is handled in order: an open search menu closes first, then delete mode ends, and
		// the superclass handles it only when neither step returns true.
		return searchMenu.close() || closeDeleteMode() || super.onBackPressed();
	}

	private void initializeSwipeToRefreshLayout() {
		// swipe to refresh
		swipeLayout.setOnRefreshListener(this);

		// Set the color scheme of the SwipeRefreshLayout by providing 4 color
		// resource ids.
		swipeLayout.setColorSchemeResources(R.color.global_text_color, R.color.theme_grey,
				R.color.theme_alternative_blue, android.R.color.white);

		// allow swipe to refresh only while the list is scrolled to its top
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// enable swipe to refresh only when at top of list
				boolean enable = false;
				// Example: a list scrolled down 5 pixels still shows position 0, but its first
				// child's top is -5, so refresh stays disabled. Only a top of exactly 0 enables
				// it, and with no children it stays disabled.
				if (listView != null && listView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				swipeLayout.setEnabled(enable);
			}
		});
	}

	protected void setRefreshing(boolean enable) {
		if (swipeLayout != null)
			swipeLayout.setRefreshing(enable);
	}

	protected void populateList(List<BaseItem> items) {
		// Each item gets this fragment as its OnDeleteItemListener before the adapter receives it.
		for (BaseItem item : items)
			item.setOnDeleteItemListener(this);
		// Loading a new list also ends any refresh animation that is running.
		adapter.notifyDataSetChanged(items);
		if (swipeLayout != null)
			swipeLayout.setRefreshing(false);
	}

	protected void addItem(BaseItem item) {
		adapter.addItem(item);
	}

	protected void removeItem(BaseItem item) {
		adapter.removeItem(item);
	}

	protected void openDeleteMode() {
		// Every row is marked checked. deleteMenuItem and revertMenuItem must already have been
		// set by onCreateOptionsMenu.
		adapter.checkAll(true);
		deleteMenuItem.setVisible(false);
		revertMenuItem.setVisible(true);
		inDeleteMode = true;
	}

	protected boolean closeDeleteMode() {
		// Returns true only when delete mode was open, which lets onBackPressed consume the press.
		// When delete mode is closed the call changes nothing, so onPageOut can call it at any
		// time.
		boolean wasInDeleteMode = false;
		if (inDeleteMode) {
			adapter.checkAll(false);
			deleteMenuItem.setVisible(true);
			revertMenuItem.setVisible(false);
			inDeleteMode = false;
			wasInDeleteMode = true;

		}

		return wasInDeleteMode;
	}

	protected int getSearchHint() {
		// Default search hint; subclasses can override this to return another string resource.
		return R.string.ab_search;
	}

	/* Accessors */
	protected void sortById(boolean flag) {
		adapter.sort(flag);
	}

	protected void sortByName(boolean flag) {
		adapter.sortByName(flag);
	}

	protected List<BaseItem> getAllItems() {
		return adapter.getAllItems();
	}

	protected List<BaseItem> getFilteredList(String sequenceFullCode) {
		return adapter.getFilteredList(sequenceFullCode);
	}

	/* ********************* Abstracts Stuff ********************* */

	protected abstract void openAddItemScreen();

	protected abstract void onItemClicked(BaseItem item);
}
