/*
 * Builds a transaction from one deal report entry held as a string map. It reads the client from
 * the first and last names plus ClientId, the type and coin from server codes and the sum from
 * "shom", then ShvaCode, the date and time, TransId, the last card digits and an optional "tash".
 * getStatusIcon and isError both treat a ShvaCode of 0 as success; any other code gives the
 * cancelled icon and counts as an error. The copy constructor adds the report-specific fields on
 * top of the base copy.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Transaction item built from a deal report entry.
 */
public class DealReportTransactionItem extends TransactionItem {

	public static final String KEY_LAST_CARD_DIGITS = "4digit";

	int shvaCode;
	private String cardLastDigits;

	public DealReportTransactionItem(Map<String, String> map) {
		super(new ClientItem(map.get("firstname") + " " + map.get("lastname"),
				map.get("ClientId"), null), TRANSACTION_TYPE.fromServerCode(map
				.get("transType")), COIN_TYPE.fromServerCode(map
				.get("coinCode")),
				Double.valueOf(map.get("shom")),
				map.get("info"), null);

		// Integer.valueOf throws NumberFormatException when ShvaCode is missing or is not an
		// integer.
		this.shvaCode = Integer.valueOf(map.get("ShvaCode"));
		String d = map.get("date");
		String t = map.get("time");
		// The date and time values are joined with a space, so they must match yyyy-MM-dd and
		// kk:mm:ss, where kk is the 1–24 hour field.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
				Locale.getDefault());
		try {
			this.date = df.parse(d + " " + t);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.id = map.get("TransId");
		this.cardLastDigits = map.get(KEY_LAST_CARD_DIGITS);
		String tash = map.get("tash");
		// The installment type is set only when the map contains tash; otherwise it keeps the
		// value the base class gave it.
		if (tash != null)
			this.installmentType = INSTALLMENT_TYPE.fromServerCode(tash);
	}

	public DealReportTransactionItem(DealReportTransactionItem dealReportTransactionItem) {
		super(dealReportTransactionItem);
		this.shvaCode = dealReportTransactionItem.shvaCode;
		this.date = dealReportTransactionItem.date;
		this.cardLastDigits = dealReportTransactionItem.cardLastDigits;
	}

	public Date getDate() {
		return date;
	}

	public String getFormattedDate() {
		// Shows only the time of day, as hours 1–24 and minutes.
		return Utilities.formatDate(date, "kk:mm");
	}

	/**
	 * @return the transaction type icon if shvacode is 0, else the cancelled
	 *         icon.
	 */
	public int getStatusIcon() {
		int res;
		// The outer switch decides between success and cancelled; only a code of 0 goes on to
		// choose an icon by transaction type.
		switch (shvaCode) {
		case 0:
			switch (this.getType()) {
			case CREDIT:
				res = R.drawable.ic_transaction_credit;
				break;
			case CHECK:
				res = R.drawable.ic_transaction_check;
				break;
			case MULTICHECK:
				res = R.drawable.ic_transaction_check;
				break;
			case CASH:
				res = R.drawable.ic_transaction_cash;
				break;
			case PAYPAL:
				res = R.drawable.ic_transaction_paypal;
				break;
			case HKB:
				res = R.drawable.ic_transaction_hkb;
				break;
			// Any type without its own icon falls back to the cash icon.
			default:
				res = R.drawable.ic_transaction_cash;
				break;
			}
			break;

		default:
			res = R.drawable.ic_transaction_cancelled;
			break;
		}
		return res;
	}

	public boolean isError() {
		return shvaCode != 0;
	}

	public int getShvaCode() {
		return shvaCode;
	}

	public String getLastCreditDigits() {
		return cardLastDigits;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_report_deal;
	}

	@Override
	public BaseItem copy() {
		return new DealReportTransactionItem(this);
	}

}
