package com.google.zxing.client.android.telvinex.baseclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.camera.CameraManager;

/**
 * Callback surface the decoding pipeline uses to reach its host: handler, camera manager,
 * viewfinder and context.
 */
public interface QrCodeDecoder {

	//TODO generics. The following methods or QrCodeDecoder itself...

	/**
	 * Called once the QR code is fully decoded
	 * @param rawResult the actual decoded value
	 * @param barcode image holding values
	 * @param scaleFactor value within {@link DecodeHandler}
	 */
	void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);

	Handler getHandler();

	CameraManager getCameraManager();

	void drawViewfinder();

	ViewfinderView getViewfinderView();

	Context getContext();
}
