package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.evnenix.ipaygold.fedex.utils.ShowActionBarToast;
import com.evnenix.ipaygold.fedex.utils.Utilities;

/**
 * Shows a pressed look with alpha 0.5. The look holds while the finger stays within 10dp beyond
 * the button's bounds.
 */
public class MyImageButton extends ImageButton {
	final float pressedAlpha = 0.5f;
	final int extendedPressArea;
	boolean isPressed = false;


	public MyImageButton(Context context) {
		super(context);

		extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		extendedPressArea = (int) Utilities.dpToPx(getContext(), 10);
	}
	
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		ShowActionBarToast.setup(this);
	}


	@SuppressLint("ClickableViewAccessibility") 
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setAlpha(pressedAlpha);
				isPressed = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// Event coordinates are relative to the view. Adding getLeft/getTop moves them
				// into the parent coordinates the rect is built in. Outside it, the case falls
				// through to ACTION_CANCEL.
				Rect rect = new Rect(getLeft() - extendedPressArea, getTop() - extendedPressArea,
						getRight() + extendedPressArea, getBottom() + extendedPressArea);
				
				//still inside the extended press area: keep the pressed look
				if(rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
					break;

				//moved out of the press area: release like a cancel
			case MotionEvent.ACTION_CANCEL:
				if (isPressed) {
					isPressed = false;
					setAlpha(1.0f);
				}
				break;

			case MotionEvent.ACTION_UP:
				// Alpha is restored after 200 ms even when no click follows (lifted outside the
				// touch slop, or after a long press); a click dims it again in performClick.
				mHandler.postDelayed(mRunnable, 200);
				return super.onTouchEvent(event);

			default:
				return super.onTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// provide visual feedback to the user
		setAlpha(pressedAlpha);

		mHandler.postDelayed(mRunnable, 200);
		
		return super.performClick();
	}
	
	Handler mHandler = new Handler();
    @SuppressLint("NewApi") 
	Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setAlpha(1.0f);
        }
    };
    
	@Override
	@SuppressLint("NewApi") 
	public void setAlpha(float alpha) {
		// Before Honeycomb, alpha takes an int from 0 to 255, so 0.5f becomes 127.
		if(Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB))
			super.setAlpha(alpha);
			
		else
			super.setAlpha((int)(alpha*255));
	}
}
