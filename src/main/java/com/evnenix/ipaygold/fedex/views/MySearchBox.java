/*
 * Extends an auto-complete field so that, with a threshold of 0 or less, a tap on an empty field
 * filters with the empty text and opens the full suggestion list. Choosing an item passes the
 * adapter's object to listListener, can clear the text without filtering again, and hides the soft
 * keyboard.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.evnenix.ipaygold.fedex.utils.Utilities;

public class MySearchBox extends AutoCompleteTextView {
	protected MySearchBox instance;
	protected Context context;
	protected OnListItemSelectedListener listListener;

	private boolean showOnEmptyFilter = false;
	private boolean toFilter = true;
	private boolean clearOnSelection = false;



	@SuppressLint("NewApi") 
	AdapterView.OnItemClickListener selectionListener = new AdapterView.OnItemClickListener() {
		// The selected object comes from the adapter at the clicked position, not from the text
		// that is shown.
		public void onItemClick(android.widget.AdapterView<?> parent, View v, int pos, long id) {
			Object selected = instance.getAdapter().getItem(pos);
			
			if (listListener != null)
				listListener.onListItemSelected(selected);
			
			if (clearOnSelection) {
				// From Jelly Bean MR1 on, setText(text, false) clears the field without filtering;
				// older levels switch filtering off around setText instead.
				if(Utilities.isNewAPI(Build.VERSION_CODES.JELLY_BEAN_MR1))
					instance.setText(null, false);
				else {
					toFilter = false; //enoughToFilter() returns false, so clearing doesn't filter
					instance.setText(null);

					toFilter = true;
				}
			}
			
			hideKeyboard();
		}
	};
	

	public MySearchBox(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public MySearchBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public MySearchBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

		
	protected void init() {
		// instance lets the anonymous selection listener reach this field.
		instance = this;

		setOnItemClickListener(selectionListener);
	}

	@Override
	public void setThreshold(int threshold) {
		super.setThreshold(threshold);

		// A threshold of 0 or less turns on showing suggestions for empty text.
		if(threshold <= 0)
			showOnEmptyFilter = true;
		else
			showOnEmptyFilter = false;
	}
	
	public void setClearTextOnSelection(boolean clear) {
		this.clearOnSelection = clear;
	}
	
	protected void setFilteringEnabled(boolean enable) {
		this.toFilter = enable;
	}
	
	
	@Override
	public boolean enoughToFilter() {
		// Filtering happens only while toFilter is on, and then either by the normal length rule
		// or because empty text is allowed.
		return toFilter && (super.enoughToFilter() || showOnEmptyFilter);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);


		// Example: with threshold 0, an adapter set and the popup closed, touching down on an
		// empty field filters with the empty text and opens the list.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& getAdapter() != null && !isPopupShowing()
				&& showOnEmptyFilter && getText().length() == 0) {

			performFiltering(getText(), 0);
			showDropDown();
		}

		// Always reports the event as handled, whatever the superclass returned.
		return true;
	}

	private void hideKeyboard() {
		InputMethodManager in = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(getWindowToken(), 0);
	}
	
	

	public void setOnListItemSelectedListener(OnListItemSelectedListener listener) {
		listListener = listener;
	}

	public interface OnListItemSelectedListener {
		public void onListItemSelected(Object obj);
	}

}
