/*
 * Lets the user pick items from the full item list, set a quantity and unit price for each, and
 * return the picks as JSON. The list arrives through MyApplication.getAllItems into
 * OnItemListUpdated, which reuses matching entries of the static selectedItems list so earlier
 * picks show as checked. Tapping an item, or scanning a barcode that matches exactly one item,
 * opens a dialog whose OK callback updates selectedItems, recomputes the footer totals and
 * re-sorts by quantity. Because selectedItems is static, a selection set through setSelectedItems
 * before the list loads is the one marked here. Finishing and going back both reset the quantities
 * of the adapter's items.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.utils.Configuration;
import com.evnenix.ipaygold.fedex.utils.JsonUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;
import com.evnenix.ipaygold.fedex.views.MyImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class SelectItemActivity extends SearchListActivity {
	public static final String SELECT_ITEM_EXTRA_COIN_CODE = "coin_code";
	public static final String SELECT_ITEM_EXTRA_LIST = "item_list";
	
	public static final int REQUEST_CODE_CREATE_ITEM = 0;
	public static final int REQUEST_CODE_BARCODE = 1;
	
	/**
	 * Static, so it outlives any single instance; clearQuantities resets the adapter's items but
	 * does not empty this list, and only setSelectedItems replaces it.
	 */
	private static List<ItemItem> selectedItems = new ArrayList<ItemItem>();
	
	private ImageButton scanQrBtn;
	View finishBtn;
	TextView totalPrice, totalQuantity;
	TextView quantityHeader;
	/**
	 * Holds the configured default only until onCreate replaces it with the coin decoded from the
	 * SELECT_ITEM_EXTRA_COIN_CODE extra; computeTotalAmount uses its server code when formatting
	 * the total.
	 */
	private TransactionItem.COIN_TYPE coin = Configuration.defaultCoinType;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_item);

		//ui
		finishBtn = findViewById(R.id.finish);
		totalPrice = (TextView)finishBtn.findViewById(R.id.total_amount);
		totalQuantity = (TextView)finishBtn.findViewById(R.id.total_quantity);
		scanQrBtn = (MyImageButton)findViewById(R.id.scan_btn);
		quantityHeader = (TextView)findViewById(R.id.header_quantity);
		quantityHeader.setVisibility(View.VISIBLE);

		
		//listeners
		scanQrBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openQrScreen();
			}
		});
		findViewById(R.id.header_price).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header's selected state records the sort direction. A first click selects it
				// and sorts with reverse true, which gives descending order. The next click clears
				// it and gives ascending order.
				if(v.isSelected()) {
					v.setSelected(false);
					sortByPrice(false);
				} else {
					v.setSelected(true);
					sortByPrice(true);
				}
			}
		});
		quantityHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.isSelected()) {
					v.setSelected(false);
					sortByQuantity(false);
				} else {
					v.setSelected(true);
					sortByQuantity(true);
				}
			}
		});
		findViewById(R.id.header_item_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.isSelected()) {
					v.setSelected(false);
					sortByName(false);
				} else {
					v.setSelected(true);
					sortByName(true);
				}
			}
		});

		findViewById(R.id.header_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.isSelected()) {
					v.setSelected(false);
					sortById(false);
				} else {
					v.setSelected(true);
					sortById(true);
				}
			}
		});
		finishBtn.setOnClickListener(new OnFinishClickedListener());
		
		//currency
		coin = TransactionItem.COIN_TYPE.fromServerCode(getIntent().getStringExtra(SELECT_ITEM_EXTRA_COIN_CODE));
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Each load goes through OnItemListUpdated, so the selection marks are reapplied before
		// the list is shown.
		MyApplication.getAllItems(SelectItemActivity.this, new OnItemListUpdated()
				, false, true);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled scan or item creation leaves the screen
		// unchanged.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
				case REQUEST_CODE_BARCODE: {
					String code = data.getStringExtra("code");	
					onBarcodeScanned(code);
				} break;
				
				case REQUEST_CODE_CREATE_ITEM:
					// Reloads after an item is created so the new item appears; the same listener
					// reapplies the selection marks.
					MyApplication.getAllItems(this, new OnItemListUpdated(), true, false);
					break;
			}
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Resets the adapter items' quantities and selection before the screen closes;
		// selectedItems itself is left as it is.
		clearQuantities();
		super.onBackPressed();
	}
	



	/**
	 * The number of matches for the scanned code picks the action. With none, a dialog either
	 * clears the filter and opens the add screen prefilled with the code, or leaves the list
	 * filtered by the code. With one match, its quantity dialog opens directly. With several, the
	 * list is filtered to show them.
	 */
	private void onBarcodeScanned(final String code) {
		List<BaseItem> filtered = adapter.getFilteredList(code);
		switch (filtered.size()) {
		case 0:
			MyDialog.create(SelectItemActivity.this, 0, 0)
					.setHeader(R.string.dialog_title_item_not_found)
					.setMessage(R.string.dialog_msg_item_not_found)
					.setOkCallback(new Handler.Callback() {									
						@Override
						public boolean handleMessage(Message msg) {
							searchMenu.filter("");
							openAddItemScreen(code);
							return true;
						}
					})
					.setCancelCallback(new Handler.Callback() {									
						@Override
						public boolean handleMessage(Message msg) {
							searchMenu.filter(code);
							return true;
						}
					})
					.show();							
			break;
			
		case 1:
			onItemClicked(filtered.get(0));
			break;
			
		default:
			searchMenu.filter(code);
			break;
		}
	}
	
	

	/**
	 * Builds a new list from item.copy() results, so the caller's list itself is never changed by
	 * this screen.
	 */
	public static void setSelectedItems(List<ItemItem> items) {	
		selectedItems = new ArrayList<ItemItem>();
		
		//replace each item with its deep copy
		for(ItemItem item : items) {
			selectedItems.add((ItemItem)item.copy());
		}
	}
	



	@Override
	protected void dismiss() {
		super.dismiss();
		// Besides the base dismissal, hides the scan and finish buttons.
		scanQrBtn.setVisibility(View.GONE);
		finishBtn.setVisibility(View.GONE);
	}
	
	@Override
	protected int getSearchHint() {
		return R.string.items_search_hint;
	}
	
	@Override
	protected void onItemClicked(BaseItem selected) {
		ItemItem chosen = (ItemItem)selected;
		// The picker starts at the item's current quantity, or at 1 when the item is not yet
		// picked. For example, quantity 3 starts at 3, and quantity 0 starts at 1.
		int initialQuantity = chosen.getQuantity();
		if(initialQuantity <= 0) {
			initialQuantity = 1;
		}
		
		// The picker allows 0 to 10,000,000, and 0 removes the item in the OK callback. The price
		// field accepts signed decimals, so a negative price is possible; computeTotalAmount shows
		// a negative total in red.
		MyDialog.create(this, 0, 0)
		.setMessage(R.string.dialog_title_select_item, "\"" + chosen.getName() + "\"")
		.addNumberPicker(0, 10000000, initialQuantity)
		.addEditText(R.string.selectitem_quantity_dialog_price, "" + chosen.getPrice(), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, null, true)
		.setOkCallback(new OnItemAmountSelectedListener(chosen))
		.show();
	}
	

	
	@Override
	protected void openAddItemScreen() {
		Intent add = new Intent(this, AddItemActivity.class);
		startActivityForResult(add, REQUEST_CODE_CREATE_ITEM);
	}

	protected void openAddItemScreen(String initCode) {
		Intent add = new Intent(this, AddItemActivity.class);
		// Passes the scanned code to AddItemActivity under "create_item".
		add.putExtra("create_item", initCode);
		startActivityForResult(add, REQUEST_CODE_CREATE_ITEM);
	}

	
	private void openQrScreen() {
		Intent scan = new Intent(this, BarcodeActivity.class);
		startActivityForResult(scan, REQUEST_CODE_BARCODE);
	}

	
	//price
	private void sortByPrice(final boolean reverse) {
		// Sorts the adapter's list in place by ascending price and reverses it when asked, then
		// redraws. For example, prices 5, 2, 9 become 2, 5, 9, or 9, 5, 2 when reversed. Every
		// item must be an ItemItem or the cast fails.
		List<BaseItem> all = adapter.getAllItems();
		Collections.sort(all, new Comparator<BaseItem>() {
			@Override
			public int compare(BaseItem lhs, BaseItem rhs) {
				return ((ItemItem)lhs).getPrice().compareTo(((ItemItem)rhs).getPrice());
			}
		});
		
		if(reverse) {
			Collections.reverse(all);
		}
		
		populateList(all);
	}
	
	//quantity
	private void sortByQuantity(final boolean reverse) {
		List<BaseItem> all = adapter.getAllItems();
		Collections.sort(all, new Comparator<BaseItem>() {
			@Override
			public int compare(BaseItem lhs, BaseItem rhs) {
				return ((ItemItem)lhs).getQuantity().compareTo(((ItemItem)rhs).getQuantity());
			}
		});
		
		if(reverse) {
			Collections.reverse(all);
		}
		
		populateList(all);
	}
	
	
	//compute 
	private void computeTotalAmount() {
		// The total is the sum of price times quantity over selectedItems. For example, 2 × 5.0
		// plus 1 × -3.0 gives 7.0, shown in white. A negative sum shows in red, and exactly zero
		// hides the label.
		double totalPrice = 0;
		for(ItemItem item : selectedItems) {
			totalPrice += item.getPrice() * item.getQuantity();
		}
		
		//price
		if(totalPrice != 0) {
			this.totalPrice.setText(Utilities.formatAmount(totalPrice, coin.getServerCode(), 2));
			this.totalPrice.setVisibility(View.VISIBLE);
			
			if(totalPrice > 0) {
				this.totalPrice.setTextColor(getResources().getColor(android.R.color.white));
			} else {
				this.totalPrice.setTextColor(getResources().getColor(R.color.theme_red));
			}
			
			
		} else {
			this.totalPrice.setText("");
			this.totalPrice.setVisibility(View.GONE);
		}
		
		
		//quantity
		int itemQuantity = selectedItems.size();
		switch (itemQuantity) {
		case 0:
			totalQuantity.setText(getString(R.string.selectitem_quantity_text_zero));
			break;

		case 1:
			totalQuantity.setText(getString(R.string.selectitem_quantity_text_one));
			break;

		default:
			totalQuantity.setText(getString(R.string.selectitem_quantity_text_prefix) + selectedItems.size() + " "
					+ getString(R.string.selectitem_quantity_text_postfix));
			break;
		}
	}

	
	
	private void clearQuantities() {
		for(BaseItem item : adapter.getAllItems()) {
			((ItemItem)item).setQuantity(0);
			item.setSelected(false);
		}
	}
	
	private BaseItem selectedItemsContains(BaseItem item) {
		for(ItemItem selectedItem : selectedItems) {
			// Matches by compareTo rather than identity, so freshly loaded objects still match. It
			// returns the selected instance, so that instance replaces the loaded one in the list.
			if(selectedItem.compareTo(item) == 0) {
				return selectedItem;
			}
		}
		return null;
	}
	
	

	
	
	/**
	 * OK callback of the quantity dialog. It reads the price from the EditText in msg.obj and the
	 * picker value from msg.arg1.
	 */
	private class OnItemAmountSelectedListener implements Handler.Callback {
		ItemItem selected;
		
		public OnItemAmountSelectedListener(ItemItem selected) {
			this.selected = selected;
		}

		@Override
		public boolean handleMessage(final Message msg) {
			//read the price per unit and the chosen quantity from the dialog
			String s_pricePerUnit = ((EditText)msg.obj).getText().toString().trim();
			// An empty or partial price ("", "-", ".") keeps the item's current price.
			double pricePerUnit = selected.getPrice();
			try {
				pricePerUnit = Double.valueOf(s_pricePerUnit);
			} catch (NumberFormatException e) {
			}
			int quantity = msg.arg1;
			
			
			// The item is removed first and added back only when the quantity is above 0, so
			// editing it again leaves a single entry and a quantity of 0 drops it.
			selectedItems.remove(selected);
			
			if(quantity > 0) {
				selected.setQuantity(quantity);
				selected.setPrice(pricePerUnit);
				selected.setChecked(true);
				
				//and again...
				selectedItems.add(selected);
				
			} else {//zero
				selected.setQuantity(0);
				selected.setChecked(false);
			}

			// Totals are refreshed before re-sorting. The filter is cleared, the quantity header
			// is marked selected and the list is sorted by descending quantity, so picked items
			// rise to the top. The next click on that header then sorts ascending.
			computeTotalAmount();
			
			searchMenu.filter("");
			quantityHeader.setSelected(true);
			sortByQuantity(true);

			return true;
		}
	}
	
	/**
	 * Returns RESULT_OK even if JSON conversion throws; in that case the intent simply lacks
	 * SELECT_ITEM_EXTRA_LIST.
	 */
	private class OnFinishClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent result = new Intent();
			
			
			try {
				result.putExtra(SELECT_ITEM_EXTRA_LIST,
						JsonUtils.toJSON(selectedItems));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			setResult(Activity.RESULT_OK, result);
			clearQuantities();
			
			finish();
		}
	}
	
	
	/**
	 * For each loaded item, this uses the matching selected instance, marked checked, or else a
	 * copy of the loaded item. Every entry is marked selected, loses its delete listener and gets
	 * the mark background. The totals are recomputed once the whole list is built.
	 */
	private class OnItemListUpdated extends OnItemsReceivedListener {
		@Override
		protected List<BaseItem> manipulateList(List<BaseItem> items) {
			
			//mark items that were already selected
			List<BaseItem> copied = new ArrayList<BaseItem>();
			BaseItem current;
			for (BaseItem item : items) {
				current = selectedItemsContains(item);
				if (current == null) {
					current = item.copy();
				} else {
					current.setChecked(true);
				}
				
				current.setSelected(true);
				current.setOnDeleteItemListener(null);// to hide delete button
				current.setCheckedBackgroundResId(R.drawable.item_mark);

				copied.add(current);
			}

			computeTotalAmount();
			return copied;
		}
	}

}
