/*
 * Mutable holder for three byte arrays, old key, new key and kns, whose setters store the given
 * references.
 */
package com.brilelio.audioic;

public class KeyKsn {
	private byte[] oldKey;
	private byte [] newKey;
	private byte[] kns;

	public byte[] getOldKey() {
		return oldKey;
	}
	public void setOldKey(byte[] oldKey) {
		this.oldKey = oldKey;
	}
	public byte[] getNewKey() {
		return newKey;
	}
	public void setNewKey(byte[] newKey) {
		this.newKey = newKey;
	}
	public byte[] getKns() {
		return kns;
	}
	public void setKns(byte[] kns) {
		this.kns = kns;
	}
	
	
}
