// Stand-in for the ZXing Barcode Scanner app's ViewfinderView: an empty type, only named by QrCodeDecoder.
package com.google.zxing.client.android;

public final class ViewfinderView {
}
