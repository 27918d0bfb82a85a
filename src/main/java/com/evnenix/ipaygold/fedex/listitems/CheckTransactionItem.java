/*
 * A cheque payment transaction. Its type is MULTICHECK when more than one cheque is given and
 * CHECK otherwise, so an empty list or a single cheque both give CHECK.
 */
package com.evnenix.ipaygold.fedex.listitems;

import java.util.List;

public class CheckTransactionItem extends TransactionItem {

	public CheckTransactionItem(List<CheckItem> checks, ClientItem client,
			COIN_TYPE coinType, double sum, String info, List<ItemItem> items) {
		// checks must not be null, since size() is called while the arguments for super are built.
		super(client, checks.size() > 1 ? TRANSACTION_TYPE.MULTICHECK
				: TRANSACTION_TYPE.CHECK, coinType, sum, info, items);
		this.checks = checks;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
