/*
 * A payment form that collects one or more checks until they cover a set total. The host calls
 * setAmount with the total, and may set the coin type, client, item list and item info. Each
 * add-check click validates the amount field against what is still uncovered, appends a CheckItem
 * to the adapter-backed list, and prefills the field with the new remainder. The make-deal button
 * first adds a valid pending entry, then passes a CheckTransactionItem to the listener only when
 * the checks match the total to the cent. Hiding the view resets the whole form.
 */
package com.evnenix.ipaygold.fedex.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.RegularItemsAdapter;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.CheckItem;
import com.evnenix.ipaygold.fedex.listitems.CheckTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.utils.Configuration;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.DrawableEditText;
import com.evnenix.ipaygold.fedex.views.MyDialog;
import com.evnenix.ipaygold.fedex.views.MyTextViewButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The screen passes itself to each CheckItem it creates, and onDeleteClicked takes a check out of
 * the list and recomputes the remainder.
 */
public class CheckScreen extends LinearLayout implements BaseItem.OnDeleteItemListener {

	DrawableEditText amount;
	EditText bankCode;
	EditText branchCode;
	EditText accountNumber;
	EditText checkNumber;
	Button checkValidity;
	View checkMakeDeal;
	MyTextViewButton addCheck;
	ListView checkList;

	RegularItemsAdapter checkAdapter;

	TextView totalAmount;
	/**
	 * leftAmount is the part of d_totalAmount not yet covered by listed checks; setAmount sets
	 * both to the same value, and clear with clearAmount zeros both.
	 */
	double leftAmount;
	double d_totalAmount;
	private OnCheckPaymentClickedListener listener;
	
	List<ItemItem> items = new ArrayList<ItemItem>();
	ClientItem client;
	String itemInfo = "";

	double amountToPay;
	/**
	 * Holds the last visibility seen; starting at GONE means the first change to VISIBLE is logged
	 * as a screen open.
	 */
	int visibility = View.GONE;
	private TransactionItem.COIN_TYPE coinType = Configuration.defaultCoinType;

	public CheckScreen(Context context) {
		super(context);
	}

	public CheckScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public CheckScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		amount = (DrawableEditText) findViewById(R.id.amount_title);
		bankCode = (EditText) findViewById(R.id.bank_code);
		branchCode = (EditText) findViewById(R.id.branch_code);
		accountNumber = (EditText) findViewById(R.id.account_number);
		checkNumber = (EditText) findViewById(R.id.check_number);
		checkValidity = (Button) findViewById(R.id.check_validity);
		checkMakeDeal = findViewById(R.id.make_deal);
		addCheck = (MyTextViewButton) findViewById(R.id.add_check);
		checkList = (ListView) findViewById(R.id.check_list);
		totalAmount = (TextView) findViewById(R.id.deal_amount);

		// The formatter puts thousands separators into the amount text, which is why checkInput
		// strips commas before parsing.
		Utilities.addThousandsNumberFormatter(amount);

		List<CheckItem> checks = new ArrayList<CheckItem>();
		checkAdapter = new RegularItemsAdapter(getContext(), checks, checkList);

		addCheck.setOnClickListener(new OnAddCheckClicked());
		checkMakeDeal.setOnClickListener(new OnMakeDealClickedlistener());
		checkValidity.setOnClickListener(new OnValidityClickedListener());

		// Moving focus onto the validity button clicks it, so the date picker opens without a
		// separate tap.
		checkValidity.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.performClick();
				}				
			}
		});		
	}

	/**
	 * A zero or negative amount empties the field and hides the total label; a positive one
	 * prefills the field and shows the formatted total.
	 */
	public void setAmount(double amount) {
		this.leftAmount = amount;
		this.d_totalAmount = amount;
		if (amount > 0) {
			this.amount.setInputEnabled(false);
			this.amount.setText(String.valueOf(amount));
			this.amount.setInputEnabled(true);

			this.amount.setVisibility(View.VISIBLE);
			totalAmount.setText("("
					+ Utilities.formatAmount(amount,
							coinType.getServerCode(), 2) + ")");
			totalAmount.setVisibility(View.VISIBLE);
		} else {
			this.amount.setText("");
			totalAmount.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Kept apart from d_totalAmount and used only as the transaction's setTotalToAmount value.
	 */
	public void setAmountToPay(double amount){
		amountToPay = amount;
	}

	public void setCoinType(TransactionItem.COIN_TYPE coin) {
		this.coinType = coin;

		// Reformats the remaining amount to two decimals, without a currency sign, so checkInput can
		// parse it.
		if (leftAmount > 0) {
			amount.setText(Utilities.formatAmount(leftAmount,
					null, 2));
		}
	}

	public void setClient(ClientItem client) {
		this.client = client;
	}

	public void setItemList(List<ItemItem> items){
		// Copies the elements into this screen's own list, so later changes to the caller's list
		// do not reach it.
		this.items.clear();
		this.items.addAll(items);
	}
	
	public void setItemInfo(String info){
		this.itemInfo = info;
	}
	
	@Override
	public void onDeleteClicked(BaseItem toRemove) {
		checkAdapter.removeItem(toRemove);
		
		// Example: total 1000 with checks of 600 and 400; deleting the 400 check leaves 600
		// listed, so the field shows 400.0.
		leftAmount = d_totalAmount - getTotalCheckAmount();		
		amount.setInputEnabled(false);
		amount.setText(String.valueOf(leftAmount));
		amount.setInputEnabled(true);		
	}
	
	
	public void setOnCheckPaymentClickedListener(OnCheckPaymentClickedListener listener) {
		this.listener = listener;
	};
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (this.visibility != visibility) {
			this.visibility = visibility;

			// The reset runs from a posted task and checks GONE again, so a view made visible
			// before the task runs keeps its data.
			if (visibility == View.GONE) {
				// Reset the form once the screen is hidden
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (getContext() != null && getVisibility() == View.GONE) {
							clear(true, true);
						}				
					}
				}, 000L);
			} else if (visibility == View.VISIBLE) {
				Logger.onScreenOpen(getClass());
			}
		}

	}
	
	/**
	 * Always empties the entry fields and resets coinType to the default; clearCheckList also
	 * drops the checks and items, and clearAmount zeros the total and remainder.
	 */
	private void clear(boolean clearCheckList, boolean clearAmount) {
		amount.setInputEnabled(true);
		amount.setText("");
		bankCode.setText("");
		branchCode.setText("");
		accountNumber.setText("");
		checkNumber.setText("");
		checkValidity.setText("");
		
		coinType = Configuration.defaultCoinType;
		
		if(clearCheckList){
			checkAdapter.removeAllItems();
			items = new ArrayList<ItemItem>();
		}
		
		if (clearAmount) {
			leftAmount = 0;
			d_totalAmount = 0;
		}
	}
	
	private boolean checkInput(boolean showErrors) {		
		
		boolean ans = true;
		
		String s_amount = amount.getText().toString().replaceAll(",", "");
		
		if (s_amount.isEmpty()) {
			if (showErrors) {
				amount.setError(getResources().getString(R.string.err_empty_amount));
			}
			ans = false;
		} else {
			
			double addAmount = Double.valueOf(s_amount); 
			
			if (addAmount <= 0) {
				if (showErrors) {
					amount.setError(getResources().getString(R.string.err_zero_amount));
				}
				ans = false;
			} else if (Math.round((getTotalCheckAmount() + addAmount) * 100) > Math.round(d_totalAmount * 100)) {
				if (showErrors) {
					amount.setError(getResources().getString(R.string.err_overlimit_amount));
				} 
				ans = false;
			}
			
		}

		// Substitutes an empty client when none was set, so createTransaction always has an object
		// to log and pass on.
		if (client == null) {
			client = new ClientItem("","",null);
		}
		return ans;
	}

	/**
	 * Every adapter item is cast to CheckItem, matching what the add-check handler puts in.
	 */
	private double getTotalCheckAmount() {
		double total = 0;
		for (BaseItem item: checkAdapter.getAllItems()) {
			total += ((CheckItem) item).getAmount();
		}
		
		return total;
	}
	
	private TransactionItem createTransaction() {
		Logger.log("CheckScreen" + " - createTransaction - client:",client.toString());
		List <CheckItem> checks = new ArrayList<CheckItem>();
		
		for (BaseItem check : checkAdapter.getAllItems()) {
			checks.add((CheckItem) check);
		}
		
		// d_totalAmount goes in as the deal amount, while amountToPay is set separately just
		// below.
		TransactionItem transaction = new CheckTransactionItem(checks, client, coinType, d_totalAmount, itemInfo, items);
		transaction.setTotalToAmount(amountToPay);
		
		return transaction;
	}

	
	private class OnAddCheckClicked implements View.OnClickListener {

		@Override
		public void onClick(View _v) {
			Utilities.closeKeyboard(CheckScreen.this);
			if (checkInput(true)) {
				checkAdapter.addItem(new CheckItem(Utilities
						.parseThousandsNumberText(amount.getText().toString()), coinType, bankCode
						.getText().toString(), accountNumber.getText()
						.toString(), branchCode.getText().toString(),
						checkNumber.getText().toString(), checkValidity.getText().toString().trim(), CheckScreen.this));

				// Empties the fields but keeps the checks and the totals; coinType also returns to
				// the default here.
				clear(false, false);
				
				leftAmount = d_totalAmount - getTotalCheckAmount(); 
				// When the checks already cover the total, the amount field is left empty.
				if(leftAmount > 0){
					amount.setInputEnabled(false);
					amount.setText(String.valueOf(leftAmount));
					amount.setInputEnabled(true);
				}
			}
		}
	}
	
	private class OnValidityClickedListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener, Handler.Callback {

		@Override
		public void onClick(View _v) {
			checkNumber.setError(null);
			
			Calendar c = Calendar.getInstance();
			// Parses with the same pattern onDateSet writes, so the picker reopens on the date
			// chosen before; an empty field opens on today.
			if (checkValidity.getText().length() > 0) {				
				c.setTime(Utilities.parseDate(checkValidity.getText().toString(), "dd/M/yy"));
			}
			
			int mYear = c.get(Calendar.YEAR);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
						
			DatePickerDialog dialog = new DatePickerDialog(getContext(), this, mYear, mMonth, mDay);
			dialog.setTitle(R.string.dialog_title_check_pick_date);
			
			dialog.show();
			
			// AlertDialog creates its buttons during show(), so they are only fetched after that
			// call.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.set);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(R.string.cancel);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			c.set(year, monthOfYear, dayOfMonth);
			
			checkValidity.setText(Utilities.formatDate(c.getTime(), "dd/M/yy"));
		}

		@Override
		public boolean handleMessage(Message msg) {
			
			// Expects a Calendar in msg.obj and writes it in the same pattern as onDateSet.
			checkValidity.setText(Utilities.formatDate( ((Calendar) msg.obj).getTime(), "dd/M/yy"));
			
			return true;
		}
	}
	
	private class OnMakeDealClickedlistener implements View.OnClickListener {

		@Override
		public void onClick(View _v) {
			// The button stays disabled while this handler runs and is enabled again at the end,
			// whatever the outcome.
			checkMakeDeal.setEnabled(false);
			// Validation runs without showing errors; a pending entry is added only if it is
			// valid, and an invalid one is ignored so the total check below decides.
			if (checkInput(false)) {
				addCheck.performClick();
			}
			if (listener != null) {
				// Payment goes ahead only when the checks add up to d_totalAmount, to the cent. For
				// example, a total of 1000 covered by 600 and 400 passes, while 600 alone shows
				// the "not enough" dialog.
				if (Math.round(getTotalCheckAmount() * 100) == Math.round(d_totalAmount * 100)) {
					listener.OnPayClicked(createTransaction());
				} else {					
					MyDialog.create(getContext())
						.setMessage(R.string.dialog_msg_check_total_amount_not_enough)
						.show();
					
				}
			}
			checkMakeDeal.setEnabled(true);
		}
	}
	
	/**
	 * Receives the finished transaction once the checks match the total.
	 */
	public interface OnCheckPaymentClickedListener {
		public void OnPayClicked(TransactionItem item);
	}
}
