package com.evnenix.airmag;

/**
 * One swipe as decoded from the Bluetooth reader's card frame. Fields not set stay null; a null
 * KSN marks a failed swipe. Arrays are stored and returned by reference.
 */
public class CardData {
    private byte[] sequenceNumber;
    private byte[] ksn;
    private boolean jiaMiEnabled;
    private byte[] ciphertext;
    private String fCardnumber;
    private String l4pan;
    private String name;
    private String expiryDate;
    private String serviceCcode;

    public void setSequenceNumber(byte[] sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public byte[] getKsn() {
        return ksn;
    }

    public void setKsn(byte[] ksn) {
        this.ksn = ksn;
    }

    /**
     * @param jiaMiEnabled true when the ciphertext field holds encrypted data
     */
    public void setJiaMiEnabled(boolean jiaMiEnabled) {
        this.jiaMiEnabled = jiaMiEnabled;
    }

    public byte[] getCiphertext() {
        return ciphertext;
    }

    public void setCiphertext(byte[] ciphertext) {
        this.ciphertext = ciphertext;
    }

    public void setfCardnumber(String fCardnumber) {
        this.fCardnumber = fCardnumber;
    }

    public void setL4pan(String l4pan) {
        this.l4pan = l4pan;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setServiceCcode(String serviceCcode) {
        this.serviceCcode = serviceCcode;
    }
}
