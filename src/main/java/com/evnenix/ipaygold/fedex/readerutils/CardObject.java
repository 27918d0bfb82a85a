/*
 * Holds one card's display fields and encrypted payload, filled either from a swiped reader result
 * through setSwipeResult or from a JSON map through fromJson, and written back out through getMap
 * and toString under the same five keys. setSwipeResult masks the card number, reverses the
 * slash-separated holder name, swaps the halves of the expiry and builds cc2 as hex ciphertext, a
 * dash and the hex key serial number. isMagnetic treats a non-empty cc2 as a swiped card, and
 * clear resets every field so the object can be reused.
 */
package com.evnenix.ipaygold.fedex.readerutils;

import com.evnenix.ipaygold.fedex.utils.JsonUtils;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.brilelio.audioic.CardData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class CardObject {
	/**
	 * Set only by a successful setSwipeResult; getRawData and getCardData return null while it is
	 * null.
	 */
	protected CardData cardData = null;
	/**
	 * Fields start as empty strings, but fromJson copies map values as they are, so a missing key
	 * leaves that field null.
	 */
	protected String cardNumber = "";
	protected String cc2 = "";
	protected String expire = "";
	protected String holderName = "";
	protected String CVV = "";
	
	/**
	 * getMap and fromJson share these keys, so a map round-trips; the expiry travels under
	 * "validity", not "expire".
	 */
	public static final String KEY_CARD_NUMBER = "cardNumber";
	public static final String KEY_CC2 = "cc2";
	public static final String KEY_HOLDER_NAME = "holderName";
	public static final String KEY_VALID_THROUGH = "validity";
	public static final String KEY_CVV = "cvv";
	
	public CardObject() {
	}
	public CardObject(String cardNumber, String validity, String cvv) {
		this.cardNumber = cardNumber;
		this.expire = validity;
		this.CVV = cvv;
	}
	/**
	 * Used by fromJson to set all five fields at once.
	 */
	private CardObject(String cardNumber, String validity, String cvv, String cc2, String holderName) {
		this(cardNumber, validity, cvv);
		this.cc2 = cc2;
		this.holderName = holderName;
	}
	
	public static CardObject fromJson(String json) throws JSONException {
		CardObject cc = null;
		try {
			// Any NullPointerException from parsing or from lookups on a null map is rethrown
			// below as a JSONException.
			Map<String, String> map = (Map<String, String>) JsonUtils.fromJsonString(json);
			cc = new CardObject(map.get(KEY_CARD_NUMBER), map.get(KEY_VALID_THROUGH), map.get(KEY_CVV), map.get(KEY_CC2), map.get(KEY_HOLDER_NAME));
		} catch (NullPointerException e) {
			throw new JSONException("json String is not valid for this " + CardObject.class.getSimpleName());
		}
		return cc;
	}
	
	/**
	 * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; an empty array gives
	 * null, where toHexString gives "".
	 */
	private String getHexStringFromBytes(byte[] data) {
		if(data.length > 0) {
			String fix;
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<data.length;i++) {
				// Masking with 0xFF drops the sign, so byte -1 becomes "ff" rather than
				// "ffffffff".
				fix = Integer.toHexString(0xFF & data[i]);
				if(fix.length()==1) fix = "0"+fix;
				hexString.append(fix.toUpperCase(Locale.US));
			}
			return hexString.toString();
		} else {
			return null;
		}
	}
	
	public boolean setSwipeResult(CardData cardData) {
		
		// When the swipe fails, no field changes and false is returned.
		boolean swipeSuccessful = (cardData != null && cardData.getKsn() != null);
		if (swipeSuccessful) {
			this.cardData = cardData;
			// empty info checking
			if (cardData.getfCardnumber() == null ||
					cardData.getfCardnumber().equals("000000") ||
					cardData.getExpiryDate().endsWith("00") || cardData.getExpiryDate().startsWith("00")) {
				cardNumber = "****-****";
				holderName = "";
				expire = "**/**";
			} else {
				// E.g. "411111" + "******" + "1234" gives "4111-11**-****-1234"; makeCClookBetter
				// needs at least 16 characters.
				cardNumber = makeCClookBetter(cardData.getfCardnumber() + "******" + cardData.getL4pan());
				// Segments are joined in reverse order, so "DOE/JOHN" becomes "JOHN DOE".
				String[] holderInfo = cardData.getName().trim().split("/");
				holderName = "";
				for (int i = holderInfo.length - 1; i >= 0; i--) {
					holderName += holderInfo[i] + " ";
				}
				holderName = holderName.trim();
				Logger.log("CardObject", "holder name: " + holderName);
				// Swaps the two-character halves, e.g. "2612" becomes "12/26".
				expire = fixExpirLook(cardData.getExpiryDate());
			}
			// Built on both branches, so even a placeholder card counts as magnetic.
			cc2 = toHexString(cardData.getEncryptData()) + "-" + toHexString(cardData.getKsn());
		}

		return swipeSuccessful;
	}

	public String getCardNumber() {
		return cardNumber;
	}
	public String getCc2() {
		return cc2;
	}
	public String getExpiryDate() {
		return expire;
	}
	public String getHolderName() {
		return holderName;
	}
	public byte[] getRawData() {
		// Returns only the key serial number bytes, not the ciphertext.
		return (cardData != null)? cardData.getKsn() : null;
	}
	public String getCardData() {
		// Same layout as cc2, but an empty array shows up as "null" here.
		return (cardData != null)? getHexStringFromBytes(cardData.getEncryptData()) + "-" + getHexStringFromBytes(cardData.getKsn()) : null;
	}
	public void setCvv(String cvv) {
		this.CVV = cvv;
	}
	public String getCvv() {
		return CVV;
	}
	public boolean isMagnetic() {
		return !cc2.isEmpty();
	}
	
	public void clear() {
		cardData = null;
		cardNumber = "";
		cc2 = "";
		expire = "";
		holderName = "";
		CVV = "";
	}

	public Map<String, String> getMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(KEY_CARD_NUMBER, cardNumber);
		map.put(KEY_CC2, cc2);
		map.put(KEY_HOLDER_NAME, holderName);
		map.put(KEY_VALID_THROUGH, expire);
		map.put(KEY_CVV, CVV);
		return map;
	}
	
	@Override
	public String toString() {
		String json = "";
		try {
			// If conversion fails, an empty string is returned.
			json = JsonUtils.toJSON(getMap());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	protected String toHexString(byte[] bytes) {
		// The length only sets the starting capacity; appending the int 0 adds the pad character
		// '0'.
		StringBuffer sb = new StringBuffer(bytes.length);
		String sTemp;
		for (int i = 0; i < bytes.length; i++) {
			sTemp = Integer.toHexString(0xFF & bytes[i]);
			if (sTemp.length() < 2)
				sb.append(0);
			sb.append(sTemp.toUpperCase(Locale.US));
		}
		return sb.toString();
	}
	
	/**
	 * Keeps only the first 16 characters, in four dash-separated groups of four.
	 */
	private static String makeCClookBetter(String CC) {
		return CC.substring(0, 4) + "-" + CC.substring(4, 8) + "-" + CC.substring(8, 12) + "-" + CC.substring(12, 16);
	}
	
	private static String fixExpirLook(String ex) {
		return ex.substring(2, 4) + "/" + ex.substring(0, 2);
	}
}
