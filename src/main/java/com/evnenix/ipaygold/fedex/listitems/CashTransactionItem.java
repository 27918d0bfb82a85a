/*
 * A cash transaction whose type is fixed to CASH by both constructors. The no-argument constructor
 * uses an empty client, the configured default coin type, a zero sum, empty info and no items.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.utils.Configuration;

import java.util.List;

public class CashTransactionItem extends TransactionItem {

	public CashTransactionItem() {
		super(new ClientItem("", "", null), TRANSACTION_TYPE.CASH,
				Configuration.defaultCoinType, 0, "", null);
	}

	public CashTransactionItem(ClientItem client, COIN_TYPE coinType,
			double sum, String info, List<ItemItem> items) {
		super(client, TRANSACTION_TYPE.CASH, coinType, sum, info, items);
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
