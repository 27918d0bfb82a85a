/*
 * Copies a Bluetooth reader's card result into the audio reader library's card type, keeping only
 * the key serial number and ciphertext.
 */
package com.evnenix.ipaygold.fedex.readerutils;

import com.brilelio.audioic.CardData;

public class BluetoothCardUtils {
	static public com.brilelio.audioic.CardData setSwipeResult(com.evnenix.airmag.CardData cardData) {

		com.brilelio.audioic.CardData result = null;
		// A read counts only when a key serial number is present; otherwise null is returned.
		boolean swipeSuccessful = (cardData != null && cardData.getKsn() != null);
		if (swipeSuccessful) {
			result = new CardData();
			result.setKsn(cardData.getKsn());
			result.setEncryptData(cardData.getCiphertext());
		}
		
		return result;
	}
}
