/*
 * Builds a transaction from one invoice report entry held as a string map. The client, type, coin
 * and sum are parsed the same way as in the deal report item, followed by "maam", the date and
 * time, TransId, the invoice number under "asm" and a remote file name. The item's name is set to
 * the client's name. InvoiceReportView reads the formatted amount, the name and the invoice number
 * from it.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class InvoiceReportTransactionItem extends TransactionItem {

	public static final String KEY_INVOICE_NUMBER = "asm";

	double vat;
	private int invoiceNumber;
	private String remoteFileName;

	public InvoiceReportTransactionItem(Map<String, String> map) {
		super(new ClientItem(map.get("firstname") + " " + map.get("lastname"),
				map.get("ClientId"), null), TRANSACTION_TYPE.fromServerCode(map
				.get("transType")), COIN_TYPE.fromServerCode(map
				.get("coinCode")),
				Double.valueOf(map.get("shom")),
				map.get("info"), null);
		// Because the client name goes into name, getName and getSearchableData both return the
		// "firstname lastname" text built above.
		this.name = this.getClient().getName();
		// A missing or malformed maam value makes Double.valueOf throw, which aborts construction.
		this.vat = Double.valueOf(map.get("maam"));
		String d = map.get("date");
		String t = map.get("time");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss",
				Locale.getDefault());
		try {
			// A parse failure is only printed, and date is then left unassigned by this
			// constructor.
			this.date = df.parse(d + " " + t);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.id = map.get("TransId");
		// asm must be an integer string; a decimal, empty or missing value throws
		// NumberFormatException.
		this.invoiceNumber = Integer.valueOf(map.get(KEY_INVOICE_NUMBER));
		this.remoteFileName = map.get("filename");
	}

	public InvoiceReportTransactionItem(
			InvoiceReportTransactionItem transactionItem) {
		// The base copy is made first, then the fields this class adds are copied; vat and
		// invoiceNumber are primitives and are copied by value.
		super(transactionItem);
		this.vat = transactionItem.vat;
		this.date = transactionItem.date;
		this.invoiceNumber = transactionItem.invoiceNumber;
		this.remoteFileName = transactionItem.remoteFileName;
	}

	public Date getDate() {
		return date;
	}

	public double getVat() {
		return vat;
	}

	public int getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getFormattedDate() {
		// Shows only the time of day, as hours 1–24 (kk) and minutes.
		return Utilities.formatDate(date, "kk:mm");
	}

	public String getRemoteFileName() {
		return remoteFileName;
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_report_invoice;
	}

	@Override
	public BaseItem copy() {
		return new InvoiceReportTransactionItem(this);
	}

}
