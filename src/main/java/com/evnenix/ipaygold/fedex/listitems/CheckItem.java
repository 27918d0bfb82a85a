/*
 * Holds one cheque's amount, coin type, bank, account, branch and cheque number, storing the bank
 * as name and the cheque number as id. The date arrives as a dd/M/yy string and is parsed once in
 * the constructor. It is formatted back in that pattern for display and as yyyyMMdd for the server
 * API. The delete listener passed in enables deletion in list views.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.Date;

public class CheckItem extends BaseItem {

	private double amount;
	private TransactionItem.COIN_TYPE coinType;
	private String branchCode;
	private String account;
	private Date date;

	public CheckItem(double amount, TransactionItem.COIN_TYPE coinType, String bank,
			String account, String branchCode, String checkNumber,
			String ddMyy_date, BaseItem.OnDeleteItemListener deleteListener) {
		this.amount = amount;
		this.coinType = coinType;
		this.name = bank;
		this.id = checkNumber;
		this.branchCode = branchCode;
		this.account = account;
		// The date is parsed here, so every later formatter works on a Date rather than on the raw
		// string.
		this.date = Utilities.parseDate(ddMyy_date, "dd/M/yy");
		this.deleteListener = deleteListener;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

	public double getAmount() {
		return amount;
	}

	public String getFormattedAmount() {
		// Formats to two decimal places using the coin type's server code; coinType must not be
		// null.
		return Utilities.formatAmount(amount, coinType.getServerCode(), 2);
	}

	public String getAccount() {
		return account;
	}

	public Date getDate() {
		return date;
	}

	public String getFormattedDate() {
		return Utilities.formatDate(date, "dd/M/yy");
	}

	public String getFormattedServerAPIDate() {
		return Utilities.formatDate(date, "yyyyMMdd");
	}

	@Override
	public int getLayoutId() {
		return R.layout.item_check;
	}

	public String getBranchCode() {
		return branchCode;
	}

	public String getCheckNumber() {
		return id;
	}

	public String getBank() {
		return this.name;
	}

}
