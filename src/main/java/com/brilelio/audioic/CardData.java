package com.brilelio.audioic;

/**
 * One swipe from the audio reader. Fields not set stay null; a null KSN marks a failed swipe.
 * Arrays are stored and returned by reference.
 */
public class CardData {
	private byte[] ksn;
	private byte[] encryptData;
	private String fCardnumber;
	private String l4pan;
	private String name;
	private String expiryDate;

	public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public byte[] getEncryptData() {
		return encryptData;
	}

	public void setEncryptData(byte[] encryptData) {
		this.encryptData = encryptData;
	}

	/**
	 * @return the first six digits of the card number
	 */
	public String getfCardnumber() {
		return fCardnumber;
	}

	public void setfCardnumber(String fCardnumber) {
		this.fCardnumber = fCardnumber;
	}

	/**
	 * @return the last four digits of the card number
	 */
	public String getL4pan() {
		return l4pan;
	}

	public void setL4pan(String l4pan) {
		this.l4pan = l4pan;
	}

	/**
	 * @return the holder name as on track 1, e.g. "DOE/JOHN"
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the expiry as YYMM
	 */
	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
}
