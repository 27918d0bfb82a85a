/*
 * Camera screen that scans a barcode and returns its text to the caller under the code extra. The
 * scanner starts in onCreate. A 20-second timer closes the screen as cancelled if nothing is read
 * first. A non-empty result goes to the optional listener and is set as RESULT_OK before
 * finishing. Pausing finishes the screen as cancelled.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.zxing.Result;
import com.evnenix.ipaygold.fedex.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeActivity extends BaseDialogActivity implements ZXingScannerView.ResultHandler {

	public static final String INTENT_EXTRA_CODE = "code";

	public interface OnQrScannedListener {

		public void onQrScanned(String code);
	}

	private class AutoCloseCameraRunnable implements Runnable {

		@Override
		public void run() {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private ZXingScannerView cameraView;
	private OnQrScannedListener listener;
	private Handler autoCloseHandler;
	private AutoCloseCameraRunnable autoCloseRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);

		cameraView = (ZXingScannerView) findViewById(R.id.camera_view);
		cameraView.setEnableFrame(false);
		cameraView.setBeepOnResult(true);
		cameraView.setDrawLaser(true);
		cameraView.setDrawMask(false);
		// Paints the frame borders in the theme colour when a code is found.
		cameraView.setPaintFrameBordersOnResult(true, getResources().getColor(R.color.theme_blue));
		cameraView.setKeepAspectRatio(false);
		cameraView.setPureBarcode(true);
		cameraView.setResultHandler(this);
		cameraView.startCamera();
		setAutoCloseCamera(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		// Leaving the screen for any reason closes it as cancelled, and through finish the camera
		// is stopped.
		super.onPause();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void finish() {
		// Every close path goes through here, so the auto-close is cancelled and the camera is
		// stopped before the screen finishes.
		setAutoCloseCamera(false);
		cameraView.stopCamera();
		super.finish();
	}

	@Override
	public void handleResult(Result result) {
		String code = result.getText();

		// A null or empty result changes nothing, and the auto-close timer keeps running.
		if (code != null && !code.isEmpty()) {
			if (listener != null)
				listener.onQrScanned(code);
			Intent res = new Intent();
			res.putExtra(INTENT_EXTRA_CODE, code);
			setResult(RESULT_OK, res);
			finish();
		}
	}

	/**
	 * Always cancels any pending timer first, so true restarts the 20-second countdown and false
	 * only cancels it. The handler and runnable are created once and reused.
	 */
	private void setAutoCloseCamera(boolean enable) {
		if (autoCloseHandler == null) {
			autoCloseHandler = new Handler();
		}

		if (autoCloseRunnable != null) {
			autoCloseHandler.removeCallbacks(autoCloseRunnable);
		} else {
			autoCloseRunnable = new AutoCloseCameraRunnable();
		}

		if (enable)
			autoCloseHandler.postDelayed(autoCloseRunnable, 20000);
	}

	public void setOnQrScannedListener(OnQrScannedListener listener) {
		this.listener = listener;

	}
}
