// Stand-in for the ZXing Barcode Scanner app's CameraManager: an empty type, only named by QrCodeDecoder.
package com.google.zxing.client.android.camera;

public final class CameraManager {
}
