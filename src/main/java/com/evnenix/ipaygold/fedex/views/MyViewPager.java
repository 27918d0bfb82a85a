/*
 * A ViewPager whose paging can be switched off at runtime. While allowSwipe is false, both
 * onInterceptTouchEvent and onTouchEvent return false, so the pager neither takes touches from its
 * children nor turns pages on a drag. Swiping starts enabled.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager{

	private boolean allowSwipe = true;
	
	
	public MyViewPager(Context context) {
		super(context);
	}
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Takes effect from the next touch event, so turning swiping off in the middle of a drag
	 * leaves the rest of that drag unhandled.
	 */
	public void setSwipeEnabled(boolean allowSwipe){
		this.allowSwipe = allowSwipe;
	}
	
    // Don't intercept touch events while swiping is disabled
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!allowSwipe)
            return false;
        else
            return super.onInterceptTouchEvent(event);
    }

    // Ignore touch events while swiping is disabled
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!allowSwipe)
            return false;
        else
            return super.onTouchEvent(event);
    }

}
