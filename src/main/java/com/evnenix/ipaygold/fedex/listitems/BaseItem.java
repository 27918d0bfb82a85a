/*
 * Base class of every list item. It holds a name and an id, the checked, disabled and selected
 * flags, background colour resources for the checked and unchecked states, and an optional delete
 * listener. Subclasses supply getLayoutId and copy, and the copy constructor carries the shared
 * state over. toString serialises a name/id map to JSON, and compareTo orders items by id.
 */
package com.evnenix.ipaygold.fedex.listitems;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.JsonUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class BaseItem implements Comparable<BaseItem> {

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	protected String name;
	protected String id;
	/**
	 * Stays 0 until setCustomLayout stores a layout resource.
	 */
	protected int layoutId = 0;
	protected boolean isChecked = false;
	protected boolean isDisabled = false;
	protected boolean isSelected = false;
	/**
	 * The default checked background uses the platform holo colour when Utilities.isNewAPI reports
	 * ICE_CREAM_SANDWICH, and the app's own colour otherwise. The lint suppression covers that
	 * platform constant.
	 */
	@SuppressLint("InlinedApi")
	protected int checkedBackgroundResId = Utilities
			.isNewAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? android.R.color.holo_blue_dark
			: R.color.blue_holo_dark;
	protected int uncheckedBackgroundResId = android.R.color.transparent;
	protected OnDeleteItemListener deleteListener;

	public BaseItem() {

	}

	/**
	 * Copies the flags, the layout id and the listener reference, but not the two background
	 * resource ids, which start from their field defaults in the new item.
	 */
	public BaseItem(BaseItem item) {
		this.name = item.getName();
		this.id = item.getId();
		this.isChecked = item.isChecked;
		this.isDisabled = item.isDisabled;
		this.isSelected = item.isSelected;
		this.layoutId = item.layoutId;
		this.deleteListener = item.deleteListener;
	}

	public void setCustomLayout(int layoutResId) {
		this.layoutId = layoutResId;
	}

	public abstract BaseItem copy();

	public String getName() {
		return name;
	}

	/**
	 * Returns the data of this item that should be searchable.
	 * <p>
	 * Can be overridden by child items to make their item searchable by other
	 * data than the name.
	 * 
	 * @return The data of this item that should be searchable
	 */
	public String getSearchableData() {
		return getName();
	}

	public String getId() {
		return id;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public BaseItem setChecked(boolean checkValue) {
		this.isChecked = checkValue;
		return this;
	}

	/**
	 * Flips the flag and returns its new value; toggleDisable and toggleSelected follow the same
	 * pattern.
	 */
	public boolean toggleCheck() {
		isChecked = !isChecked;
		return isChecked();
	}

	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public boolean toggleDisable() {
		isDisabled = !isDisabled;
		return isDisabled();
	}

	public boolean isSelected() {
		return isSelected;
	}

	public BaseItem setSelected(boolean SelectdValue) {
		this.isSelected = SelectdValue;
		return this;
	}

	public boolean toggleSelected() {
		isSelected = !isSelected;
		return isSelected();
	}

	/************************ Delete Item Stuff **************************/

	public interface OnDeleteItemListener {
		public void onDeleteClicked(BaseItem item);
	}

	/**
	 * Does nothing without a listener, so views may call it unconditionally.
	 */
	public void onDeleteItemClicked() {
		if (deleteListener != null)
			deleteListener.onDeleteClicked(this);
	}

	/**
	 * Sets the listener to be used when the delete method is clicked on the
	 * Item.
	 * 
	 * @param listener
	 *            The listener used to handle the delete button click.
	 */
	public void setOnDeleteItemListener(OnDeleteItemListener listener) {
		this.deleteListener = listener;
	}

	/**
	 * Deletion counts as enabled exactly when a listener is set; ItemView relies on this to show a
	 * delete button in place of the selection background.
	 */
	public boolean isDeleteEnabled() {
		return deleteListener != null;
	}

	/****************************** JSON Stuff ************************/

	public Map<String, String> getMap() {
		// Only the name and id keys are written, and null values are stored as they are.
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_NAME, name);
		map.put(KEY_ID, id);
		return map;
	}

	@Override
	public String toString() {
		// Returns an empty string when JSON conversion throws JSONException, after printing the
		// stack trace.
		String str = "";
		try {
			str = JsonUtils.toJSON(this.getMap());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	public int compareTo(BaseItem another) {
		// Orders items by id using String.compareTo; a null id on this item throws
		// NullPointerException.
		return this.id.compareTo(another.id);
	}

	public abstract int getLayoutId();

	public int getCheckedBackgroundResId() {
		return checkedBackgroundResId;
	}

	public int getUncheckedBackgroundResId() {
		return uncheckedBackgroundResId;
	}

	public void setCheckedBackgroundResId(int checkedBackgroundResId) {
		this.checkedBackgroundResId = checkedBackgroundResId;
	}

	public void setUncheckedBackgroundResId(int uncheckedBackgroundResId) {
		this.uncheckedBackgroundResId = uncheckedBackgroundResId;
	}

}
