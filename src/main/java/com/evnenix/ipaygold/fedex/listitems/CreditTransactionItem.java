/*
 * A credit card transaction of type CREDIT. After the base constructor sets the client, coin type,
 * sum, info and items, it stores the card, the installment type, the installment count, the J5
 * flag and the manual approval code into inherited fields.
 */
package com.evnenix.ipaygold.fedex.listitems;

import com.evnenix.ipaygold.fedex.readerutils.CardObject;

import java.util.List;

public class CreditTransactionItem extends TransactionItem {

	public CreditTransactionItem(CardObject card, INSTALLMENT_TYPE tash,
			int installment, boolean J5, String manualApprovalCode,
			ClientItem client, COIN_TYPE coinType, double sum, String info,
			List<ItemItem> items) {
		super(client, TRANSACTION_TYPE.CREDIT, coinType, sum, info, items);
		this.card = card;
		installmentType = tash;
		this.installment = installment;
		this.J5 = J5;
		// The manual approval code is stored in the inherited authNum field.
		this.authNum = manualApprovalCode;
	}

	@Override
	public BaseItem copy() {
		return null;
	}

}
