/*
 * Holds the common data of a payment transaction (client, type, currency, amount, attached items
 * and payment details), plus enums that map these values to and from the codes the server sends.
 * Server codes enter through the fromServerCode methods and leave through toString or
 * getServerCode, and getFormattedItemList packs the items into one delimited string. Subclasses
 * fill protected fields such as card, checks and date.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TransactionItem extends BaseItem {

	//expected key
	public static final String KEY_TRANS_ID = "TransId";
	public static final String KEY_TIME = "time";
	public static final String KEY_DATE = "date";
	public static final String KEY_INFO = "info";
	public static final String KEY_AMOUNT = "shom";
	public static final String KEY_TRANS_TYPE = "transType";
	public static final String KEY_COIN_CODE = "coinCode";
	
	//may be null
	protected CardObject card;
	

	private TRANSACTION_TYPE type;
	private COIN_TYPE coin;
	private double amount;
	private double totalToAmount;
	/**
	 * The main constructor substitutes an empty list for null, so isAutoItems and
	 * getFormattedItemList can iterate it directly.
	 */
	private List<ItemItem> items = new ArrayList<ItemItem>();

	private String dealInfo = "";
	
	private ClientItem client;
	
	/**
	 * Separates the id, name, quantity and price fields of each item in getFormattedItemList.
	 */
	protected final char itemInfoDelimeter = '~';

	protected String authNum = "";
	protected Date date;

	protected List<CheckItem> checks;
	protected INSTALLMENT_TYPE installmentType = INSTALLMENT_TYPE.DEFAULT;
	protected int installment;
	protected boolean J5 = false;
	protected String firstPayment = "";
	
	protected Map<String, String> extraMissingFields = new HashMap<String, String>();
		
	protected TransactionItem(ClientItem client, TRANSACTION_TYPE type, COIN_TYPE coin, double amount, String dealInfo, List<ItemItem> items, String transactionId) {
		this.client = client;
		// client must not be null here, since its full name becomes this item's name; setClient is
		// the path that substitutes an empty client for null.
		this.name = client.getFullName();
		// fromServerCode returns null for unknown codes, which this maps to DEFAULT.
		this.type = (type == null) ? TRANSACTION_TYPE.DEFAULT : type;
		this.coin = coin;
		this.amount = amount;
		this.id = transactionId;
		this.dealInfo = (dealInfo == null) ? "" : dealInfo;
		this.items = (items == null) ? new ArrayList<ItemItem>() : items;
	}
	protected TransactionItem(ClientItem client, TRANSACTION_TYPE type, COIN_TYPE coin, double amount, String dealInfo, List<ItemItem> items) {
		// Delegates with an empty transaction id, which setTransactionId can replace later.
		this(client, type, coin, amount, dealInfo, items, "");
	}
		
	/**
	 * A shallow copy: the items list, checks list and extraMissingFields map are shared with the
	 * source, so adding to them through either object changes both.
	 */
	public TransactionItem(TransactionItem item) {
		super(item);
		
		client = item.client;
		type = item.type;
		coin = item.coin;
		amount = item.amount;
		totalToAmount = item.totalToAmount;

		items = item.items;
		dealInfo = item.dealInfo;
		checks = item.checks;
		card = item.card;
		authNum = item.authNum;
		date = item.date;
		installmentType = item.installmentType;
		installment = item.installment;
		J5 = item.J5;
		firstPayment = item.firstPayment;
		extraMissingFields = item.extraMissingFields;		
	}

	// Getters
	public ClientItem getClient() {
		return client;
	}
	public CardObject getCard() {
		return card;
	}

	public String getAuthNum() {
		return authNum;
	}

	public TRANSACTION_TYPE getType() {
		return type;
	}
	public INSTALLMENT_TYPE getInstallmentType() {
		return installmentType;
	}
	public COIN_TYPE getCoinType() {
		return coin;
	}
	/**
	 * 
	 * @return the server code of the coin type as a String
	 */
	public String getCoinServerCode() {
		return String.valueOf(coin.getServerCode());
	}
	public int getInstallment() {
		return installment;
	}
	public double getAmount() {
		return amount;
	}

	public double getTotalToAmount() {
		return totalToAmount;
	}
	
	public String getFormattedAmount() {
		return Utilities.formatAmount(amount, coin.getServerCode(), 2);
	}

	public List<ItemItem> getItems() {
		return items;
	}
	public String getDealInfo() {
		return dealInfo;
	}

	public String getFormattedItemList() {
		StringBuilder ans = new StringBuilder();
		for(ItemItem item : items) {
			// Each item becomes [id~name~quantity~price] with nothing between items, so two items
			// give "[12~Pen~3~4.5][13~Cap~1~20.0]".
			ans.append("[").append(item.getId()).append(itemInfoDelimeter)
			.append(item.getName()).append(itemInfoDelimeter)
			.append(item.getQuantity()).append(itemInfoDelimeter)
			.append(item.getPrice()).append("]");
		}
		return ans.toString();
	}
	public boolean isJ5() {
		return J5;
	}
	public boolean isAutoItems() {
		return items.size() > 0;
	}
	public String getFirstPayment() {
		return firstPayment;
	}
	@Override
	public int getLayoutId() {
		return 0;
	}

	/**
	 * Sets an extra value for a missing field in scenario on a failed transaction
	 * @param name the name of the missing field
	 * @param value the value for the field
	 */
	public void addExtraMissingField(String name, String value) {
		extraMissingFields.put(name, value);
	}
	public Map<String, String> getExtraMissingFields() {
		return extraMissingFields;
	}
	
	public List<CheckItem> getChecks() {
		return checks;
	}
	public CheckItem getCheck() {
		return checks.get(0);
	}

	// Setters
	public void setClient(ClientItem client) {
		this.client = (client == null) ? new ClientItem("", "", null) : client;
	}
	public void setCoinType(COIN_TYPE coin) {
		this.coin = coin;
	}
	public void setItemList(List<ItemItem> items) {
		// Copies into a new list so later changes to the caller's list do not affect this
		// transaction; the ItemItem elements themselves are shared, and a null argument throws.
		this.items = new ArrayList<ItemItem>(items);
	}
	public void setItemInfo(String info) {
		dealInfo = info;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setTotalToAmount(double totalToAmount) {
		this.totalToAmount = totalToAmount;
	}

	public void setTransactionId(String id) {
		this.id = id;
	}
	
	public enum TRANSACTION_TYPE {
		CREDIT("CC"), CHECK("Check"), MULTICHECK("Multi"), CASH("Cash"), PAYPAL("Paypal"), HKB("HKB"), DEFAULT("Default");

		private String text = "";
		private TRANSACTION_TYPE(String text) {
			this.text = text;
		}
		@Override
		public String toString() {
			return text;
		}
		/**
		 * Matches the server text case-insensitively, so "cc" gives CREDIT; no match, including a
		 * null code, returns null.
		 */
		public static TRANSACTION_TYPE fromServerCode(String code) {
			TRANSACTION_TYPE ans = null;
			for(TRANSACTION_TYPE type : TRANSACTION_TYPE.values()) {
				if(type.toString().equalsIgnoreCase(code)) {
					ans = type;
					break;
				}
			}
			return ans;
		}
		
	}
	
	public enum INSTALLMENT_TYPE {
		DEFAULT(""), CREDIT("6");
		
		private String text;
		private INSTALLMENT_TYPE(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * Unlike TRANSACTION_TYPE, matching is exact and falls back to DEFAULT, so "6" gives
		 * CREDIT while null or any other code gives DEFAULT.
		 */
		public static INSTALLMENT_TYPE fromServerCode(String code) {
			INSTALLMENT_TYPE ans = DEFAULT;
			for (INSTALLMENT_TYPE type : INSTALLMENT_TYPE.values()) {
				if(type.toString().equals(code)) {
					ans = type;
					break;
				}
			}
			return ans;
		}
	}

	/****************************************************
	 * 	COIN_TYPE enum start
	 ****************************************************/
	public static enum COIN_TYPE {
		NIS, USD, EURO, STERLING;

		public int getServerCode() {
			// Server codes are one-based in declaration order (NIS is 1, USD 2, EURO 3, STERLING
			// 4), so reordering the constants changes the codes sent.
			return this.ordinal() + 1;
		}
		public String getSymbol() {
			return Utilities.getCurrencySymbol(this.getServerCode());
		}

		/**
		 * @param index
		 *            is one-based because 'NIS=1, USD=2' etc. as the server
		 *            expects it
		 * @return the corresponding COIN_TYPE
		 */
		public static COIN_TYPE fromServerCode(String index) {
			COIN_TYPE ans = null;
			try {
				// Inverts getServerCode, so "2" gives USD; "0" or "5" falls outside the array and
				// a non-numeric or null code fails to parse, and both cases return null.
				ans = COIN_TYPE.values()[Integer.valueOf(index) - 1];
			} catch (NumberFormatException e) {
			} catch (IndexOutOfBoundsException iooex) {
			}
			return ans;
		}

		public static List<String> getSymbolList() {
			List<String> ans = new ArrayList<String>();
			// Symbols come out in declaration order, so list position i corresponds to server code
			// i + 1.
			for (int i = 0; i < COIN_TYPE.values().length; i++) {
				ans.add(COIN_TYPE.values()[i].getSymbol());
			}
			return ans;
		}
	}
	/****************************************************
	 * 	COIN_TYPE
	 ****************************************************/
	
}
