/*
 * Holds the Bluetooth permission names as string constants for use in code.
 */
package com.evnenix.ipaygold.fedex;

public final class Manifest {
  public static final class permission {
    public static final String BLUETOOTH="android.permission.BLUETOOTH";
    public static final String BLUETOOTH_ADMIN="android.permission.BLUETOOTH_ADMIN";
  }
}
