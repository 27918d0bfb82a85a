/*
 * Runs the QR scanning screen: a ZXingScannerView preview, a QrFrameView overlay, and scan and
 * cancel buttons. onFinishInflate finds the children, configures the scanner and opens the camera
 * at once. setCameraActive is the one switch that starts or stops the camera, toggles the buttons
 * and the overlay, and re-arms a 20-second auto-close. A decoded non-empty result turns the frame
 * blue, goes to the listener and closes the camera two seconds later. Hiding the view, the back
 * key and the timer all close the camera through the same path.
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.zxing.Result;
import com.evnenix.ipaygold.fedex.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrScreen extends RelativeLayout implements ZXingScannerView.ResultHandler {
	
	private Button scanBtn, cancelBtn;
	private View topFrame, bottomFrame;
	private ZXingScannerView cameraView;
	private OnQrScannedListener listener;
	private QrFrameView frame;
	
	private AutoCloseCameraRunnable autoCloseRunnable;
	private Handler autoCloseHandler;
	
	private boolean isFirstTimeCameraOpen = true;
	
	
	public ScanQrScreen(Context context) {
		super(context,null,0);
	}
	
	
	public ScanQrScreen(Context context, AttributeSet attrs) {
		super(context ,attrs,0);
	}
	
	
	public ScanQrScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		
		// A missing scanBtn, cameraView or frame leaves its field null, and the calls below then
		// throw.
		cameraView = (ZXingScannerView)findViewById(R.id.camera_view);
		scanBtn = (Button)findViewById(R.id.scan_btn);
		cancelBtn = (Button)findViewById(R.id.cancel_btn);
		topFrame = findViewById(R.id.top_frame);
		bottomFrame = findViewById(R.id.bottom_frame);
		frame = (QrFrameView)findViewById(R.id.frame);
		
		
		scanBtn.setOnClickListener(new OnScanClickedListener());		
		
		cameraView.setEnableFrame(false);
		
		cameraView.setBeepOnResult(true);
		cameraView.setDrawLaser(true);
		cameraView.setDrawMask(false);
		cameraView.setPaintFrameBordersOnResult(true, getResources().getColor(R.color.theme_blue));
		cameraView.setFramingRectAnchors(topFrame, bottomFrame);
		cameraView.setKeepAspectRatio(false);
		cameraView.setPureBarcode(true);
		
		isFirstTimeCameraOpen = true;
		
		setCameraActive(true, false);
	}
	
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		
		if(visibility != View.VISIBLE){
			setCameraActive(false, false);
		}
	}
	
	@Override
	public void handleResult(Result rawResult) {
		String text = rawResult.getText();
		// Null or empty decodes are ignored, which leaves the camera running and the auto-close
		// timer untouched.
		if(text != null && !text.isEmpty()){
			
			frame.setScanCompleted(true);
			
			if(listener != null){
				listener.onQrScanned(text);
			}
			
			//close the camera after a short period of time (2 seconds) so the user can see the
			//frame colored blue and then close the camera
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setCameraActive(false, false);
				}
			}, 2000);
			
			
		}		
	}
	
	
	protected void setCameraActive(boolean isActive, boolean withAnimation){
		// Each state change first resets the frame color, so a blue frame from a completed scan
		// does not carry into the next session.
		frame.setScanCompleted(false);
		
		if(isActive){			
			Animation topFrameAnimOut = null;			
			
			if(withAnimation){				
				cameraView.setEnableFrameDraw(false, getResources().getColor(R.color.theme_grey));
				
				topFrameAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.qr_top_frame_out);
				topFrameAnimOut.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The first animated open starts the camera directly in setCameraActive
						// and only clears the flag here. Later animated opens start it through
						// startCameraOnThread as the animation begins.
						if(!isFirstTimeCameraOpen)
							cameraView.startCameraOnThread();
						else
							isFirstTimeCameraOpen = false;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {} 
					
					@Override
					public void onAnimationEnd(Animation animation) {
						//hide the scan and cancel buttons once the top frame animation is done
						scanBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.GONE);						
						
						frame.setEnableDraw(true);
					}
				});
			}
			
			//start the camera now, or let the animation start it
			if(isFirstTimeCameraOpen || !withAnimation)
				cameraView.startCamera();
			
			cameraView.setResultHandler(this);
			
			//animate the top frame out, or show the camera frame right away
			if(withAnimation){				
				topFrame.startAnimation(topFrameAnimOut);
				
			}else{				
				scanBtn.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				// Without animation the scanner's own frame is drawn at once with a transparent
				// fill. The animated path instead switches that frame off with grey and enables
				// the overlay when the animation ends.
				cameraView.setEnableFrameDraw(true, getResources().getColor(android.R.color.transparent));
			}
		}else{			
			frame.setEnableDraw(false);
			cameraView.stopCamera(true, getResources().getColor(R.color.theme_grey));
			
			//show the scan and cancel buttons during camera closing
			scanBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.VISIBLE);
		} 
		setAutoCloseCamera(isActive);
	}
	
	//closes the camera when the auto-close delay has passed
	private class AutoCloseCameraRunnable implements Runnable{

		@Override
		public void run() {
			setCameraActive(false, false);
		}		
	}

	
	/**
	 * Creates the handler and a single runnable on first use. Removing that runnable before
	 * posting means each open restarts the 20-second countdown instead of adding a second timer,
	 * and each close cancels it.
	 */
	private void setAutoCloseCamera(boolean enable){
		
		if(autoCloseHandler == null)
			autoCloseHandler = new Handler();
		
		if(autoCloseRunnable != null)
			autoCloseHandler.removeCallbacks(autoCloseRunnable);
		else
			autoCloseRunnable = new AutoCloseCameraRunnable();
		
		//start when the camera opens
		if(enable){
			autoCloseHandler.postDelayed(autoCloseRunnable, 20000);
		}		
	}
	
	public boolean onBackPressed(){
		// Consumes the back press only when a scan was running and is now closed. Otherwise the
		// caller handles back itself.
		if(cameraView.isScanning()){
			setCameraActive(false, false);
			return true;
		}
		else
			return false;
	}
	
	
	public void setOnCancelClickListener(View.OnClickListener listener){
		cancelBtn.setOnClickListener(listener);
	}
	
	public void setOnQrScannedListener(OnQrScannedListener listener){
		this.listener = listener;		
	}	
	
	
	public static interface OnQrScannedListener{
		void onQrScanned(String qrCode);
	}
	
	private class OnScanClickedListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			//disable the button while the camera state changes
			v.setEnabled(false);
			// isScanning is read before the change. A running camera is closed without animation,
			// and a stopped one gives setCameraActive(true, true).
			setCameraActive(!cameraView.isScanning(), !cameraView.isScanning());			
			v.setEnabled(true);
		}
		
		
	}
	
}
