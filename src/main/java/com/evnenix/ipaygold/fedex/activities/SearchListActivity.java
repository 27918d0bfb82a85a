package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.SearchItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.SearchSubmenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for searchable pick lists. The subclass layout must supply search_submenu, list, cancel and
 * add, because onPostCreate looks them up.
 */
public abstract class SearchListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	protected class OnItemsReceivedListener implements
			Response.Listener<List<BaseItem>> {

		@Override
		public void onResponse(List<BaseItem> response) {

			// Progress is dismissed even for a null response, and a null response leaves the list
			// as it was.
			dismissProgress();
			if (response != null) {

				List<BaseItem> list = manipulateList(response);
				populateList(list);

			}
		}

		/**
		 * Override this method to modify the received list before showing it
		 * 
		 * @param response
		 *            - the list recieved.
		 * @return edited list.
		 */
		protected List<BaseItem> manipulateList(List<BaseItem> response) {
			return response;
		}
	};

	SearchItemsAdapter adapter;
	ListView listView;
	SearchSubmenu searchMenu;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, which is why subclasses set
		// their layout after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		searchMenu = (SearchSubmenu) findViewById(R.id.search_submenu);
		listView = (ListView) findViewById(R.id.list);
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAddItemScreen();
			}
		});

		List<BaseItem> items = new ArrayList<>();
		// The adapter starts empty and is filled through populateList.
		adapter = new SearchItemsAdapter(this, items, listView);
		// getActionBar exists only from Honeycomb on.
		if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB))
			searchMenu.setActionBar(getActionBar());
		searchMenu.setSearchFilter(adapter.getFilter());
		searchMenu.setHint(getSearchHint());
		listView.setOnItemClickListener(this);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Dims whatever lies behind this window to 0.8, applied 100 ms after onPostCreate.
				getWindow().getAttributes().dimAmount = 0.8f;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}, 100);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed finishes the activity.
		setResult(RESULT_CANCELED);
		searchMenu.setVisibility(View.GONE);
		dismiss();
		super.onBackPressed();
	}
	
	protected void dismiss() {
		listView.setVisibility(View.GONE);
		searchMenu.setVisibility(View.GONE);
	}

	/**
	 * Populates the list of the activity with the received list of items.
	 * 
	 * @param items
	 *            - the new list to show.
	 */
	protected void populateList(List<BaseItem> items) {
		adapter.notifyDataSetChanged(items);
	}

	protected void addItem(BaseItem item) {
		adapter.addItem(item);
	}

	/**
	 * 
	 * @return int, the search hint for this activity.
	 */
	protected int getSearchHint() {
		return R.string.ab_search;
	}

	/**
	 * Sorts items in the list by Id.
	 * 
	 * @param mAsc
	 *            the sort direction passed to the adapter.
	 * @category list sorting
	 */
	protected void sortById(boolean mAsc) {
		adapter.sort(mAsc);
	}

	/**
	 * Sorts items in the list by their name.
	 * 
	 * @param mAsc
	 *            the sort direction passed to the adapter.
	 * @category list sorting
	 */
	protected void sortByName(boolean mAsc) {
		adapter.sortByName(mAsc);
	}

	/**
	 * Called when the add button is clicked. Opens the add item screen.
	 * 
	 * @category general data
	 */
	abstract protected void openAddItemScreen();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter's current contents, which searching and sorting may
		// have changed.
		onItemClicked(adapter.getItem(position));

	}

	abstract protected void onItemClicked(BaseItem item);
}
