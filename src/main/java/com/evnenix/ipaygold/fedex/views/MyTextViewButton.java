package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evnenix.ipaygold.fedex.utils.Utilities;

/**
 * Button-like text view: dims to pressedAlpha while touched or clicked, and keeps the press alive
 * while the finger stays within extendedPressArea around the view.
 */
@SuppressLint("NewApi")
public class MyTextViewButton extends FontTextView {

	final float pressedAlpha = 0.5f;
	boolean isPressed = false;
	Runnable mRunnable;
	Handler mHandler = new Handler();
	final int extendedPressArea;
	
	public MyTextViewButton(Context context) {
		super(context,null,0);
		this.mRunnable = new Runnable() {

	        @Override
	        public void run() {
	            setAlpha(1f);
	        }
	    };
		// Touch slop in pixels, 10 dp converted for the screen density.
		this.extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}

	public MyTextViewButton(Context context, AttributeSet attrs) {
		super(context, attrs,0);
		this.mRunnable = new Runnable() {

	        @Override
	        public void run() {
	            setAlpha(1f);
	        }
	    };
		this.extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}

	public MyTextViewButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mRunnable = new Runnable() {

	        @Override
	        public void run() {
	            setAlpha(1f);
	        }
	    };
		this.extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}
	

	@SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MOVE falls through to ACTION_CANCEL on purpose, and ACTION_CANCEL falls through
        // to default, so every path still reaches super.onTouchEvent.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	setAlpha(pressedAlpha);
        	isPressed = true;
        	return super.onTouchEvent(event);
        case MotionEvent.ACTION_UP:
        	// Restores the alpha even when no click follows, e.g. lifted outside the view or after
        	// a long press.
        	mHandler.postDelayed(mRunnable, 200);
        	return super.onTouchEvent(event);
        case MotionEvent.ACTION_MOVE:
        	//create a "View Rect" around the view with extended area around it to capture touches in that area
        	Rect viewRect = new Rect(getLeft() - extendedPressArea, 
        			getTop() - extendedPressArea, 
        			getRight() + extendedPressArea, 
        			getBottom() + extendedPressArea);
        	//if the new position of the touch event is inside this rect, don't cancel the click
        	if(viewRect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY())){
        		return super.onTouchEvent(event);
        	}
        	//the touch left the extended area, release the pressed state like a cancel
        case MotionEvent.ACTION_CANCEL:
        	if(isPressed){
        		isPressed = false;
        		setAlpha(1f);
        	}
        default:
            return super.onTouchEvent(event);
        }
    }
	
	@Override
	public boolean performClick(){
		setAlpha(pressedAlpha);
		// The dim from a click is undone by mRunnable 200 ms later.
		mHandler.postDelayed(mRunnable, 200);	
		return super.performClick();
	}
	
	 @Override
	    public void setAlpha(float alpha) {
	        // The alpha is passed on only when Utilities.isNewAPI accepts HONEYCOMB; otherwise the
	        // call is dropped and the view never dims.
	        if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)) {
	            super.setAlpha(alpha);
	        }
	    }

}
