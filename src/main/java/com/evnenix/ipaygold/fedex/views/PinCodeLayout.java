/*
 * Collects a four-digit PIN from four EditText children and moves focus from box to box. init runs
 * from onFinishInflate and attaches one watcher per box. Each watcher appends its single digit to
 * pinCode, enables and focuses the next box and disables its own. After the fourth digit the
 * listener gets the whole code. Whenever the layout becomes visible, the first box is focused and
 * the soft keyboard is requested after a short delay.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

public class PinCodeLayout extends LinearLayout {

	private String pinCode = "";
	private OnPinCodeInsertedListener listener;
	
	protected EditText box0, box1, box2, box3;
	
	public PinCodeLayout(Context context) {
		super(context);
	}

	public PinCodeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PinCodeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		init();
	}
	
	@SuppressLint("NewApi")
	protected void init(){
		// Assumes the first four children are EditTexts in entry order. Another child type makes
		// the cast throw, and fewer children leave a box null so addTextChangedListener throws.
		box0 = (EditText)getChildAt(0);
		box1 = (EditText)getChildAt(1);
		box2 = (EditText)getChildAt(2);
		box3 = (EditText)getChildAt(3);

		box0.addTextChangedListener(new OnBoxInputListener(0));
		box1.addTextChangedListener(new OnBoxInputListener(1));
		box2.addTextChangedListener(new OnBoxInputListener(2));
		box3.addTextChangedListener(new OnBoxInputListener(3));
	}
	
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		
		if(visibility == View.VISIBLE){
			// Runs 100 ms later on the UI thread and always targets box0, whatever was typed
			// before.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					box0.requestFocus();
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(box0, 0);
				}
			}, 100);
		}
	}
	
	
	private class OnBoxInputListener implements TextWatcher{

		int boxIndex;
		
		public OnBoxInputListener(int boxIndex){
			super();
			this.boxIndex = boxIndex;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String digit = s.toString().trim();
			
			
			// Only a change that leaves exactly one non-blank character counts. Clearing a box or
			// pasting two characters appends nothing, and pinCode is only ever appended to, never
			// shortened.
			if(digit.length() == 1){
				pinCode += digit;
				
				switch(boxIndex){				
				case 0:
					box1.setEnabled(true);
					box1.requestFocus();
					box0.setEnabled(false);
					break;
				case 1:	
					box2.setEnabled(true);
					box2.requestFocus();
					box1.setEnabled(false);
					break;
				case 2:
					box3.setEnabled(true);
					box3.requestFocus();
					box2.setEnabled(false);
					break;
				case 3:
					box3.setEnabled(false);
					//entered pin code
					if(listener != null)
						listener.onPinCodeInserted(pinCode);
					
					break;
				}
				
			}		
		}	
	}
	
	public void setOnPinCodeInsertedListener(OnPinCodeInsertedListener listener){
		this.listener = listener;
	}
	
	public static interface OnPinCodeInsertedListener{
		public void onPinCodeInserted(String pinCode);
	}
	
	public String getPinCode(){
		return pinCode;
	}
	
}
