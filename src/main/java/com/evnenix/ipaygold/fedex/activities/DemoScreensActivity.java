/*
 * Shows a five-page introduction in a swipeable pager and opens MainActivity when the finish
 * button is pressed. Each page is a DemoScreenView filled with a title and a message from string
 * arrays, indexed by the page's ordinal. A separate image behind the pager shows the animation for
 * the page nearest the current scroll position. It fades out toward the midpoint of a swipe and
 * back in after it, and each animation is loaded in a background task. A small index image shows
 * which page is selected.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.adapters.MyPagerAdapter;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.DemoScreenView;
import com.evnenix.ipaygold.fedex.views.MyViewPager;

public class DemoScreensActivity extends Activity {

	private ImageView image, screenIndex;
	private AnimationDrawable nextDrawable;
	private Button finishBtn;
    protected MyViewPager mViewPager;
    protected MyPagerAdapter<DEMO_SCREEN> mPagerAdapter;
	private String[] titles;
	private String[] msgs;

    /**
     * The declaration order sets the page order and the index into the title and message arrays.
     * Each resource must be an animation drawable, because LoadNextDrawable casts it to one.
     */
    public static enum DEMO_SCREEN{
		s1(R.drawable.demo_screen_1),
		s2(R.drawable.demo_screen_2),
		s3(R.drawable.demo_screen_3),
		s4(R.drawable.demo_screen_4),
		s5(R.drawable.demo_screen_5);
		
		private final int resId;
		
		private DEMO_SCREEN(int resId) {
			this.resId = resId;
		}
		
		public int getResId(){
			return resId;
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo_screens);

		image = (ImageView) findViewById(R.id.image);
		screenIndex = (ImageView) findViewById(R.id.image_index);
		finishBtn = (Button) findViewById(R.id.finish_btn);
		setupViewPager();

		titles = getResources().getStringArray(R.array.demo_activity_title_list);
		msgs = getResources().getStringArray(R.array.demo_activity_msg_list);
		
		finishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent main = new Intent(DemoScreensActivity.this,
						MainActivity.class);
				startActivity(main);
				finish();
			}
		});

		Logger.onScreenOpen(getClass());
	}
    
    protected void setupViewPager(){
        // initView reads titles and msgs, which are filled right after this method returns. Both
        // arrays need at least as many entries as DEMO_SCREEN has constants.
        mPagerAdapter = new MyPagerAdapter<DemoScreensActivity.DEMO_SCREEN>(this){

			@Override
			public void initView(View v, DEMO_SCREEN item, int position) {
				DemoScreenView dScreen = (DemoScreenView) v;
				dScreen.setScreen(item);
				dScreen.setTitle(titles[item.ordinal()]);
				dScreen.setMessage(msgs[item.ordinal()]);
				if (item == DEMO_SCREEN.s4) {
					dScreen.setAnnouncment(R.string.demo_activity_invoice_announcment);
				} else {
					dScreen.setAnnouncment(0);
				}
			}

			@Override
			public int getViewResId(int position) {
				return R.layout.demo_screen;
			}

			@Override
			public int getCount() {
				return DEMO_SCREEN.values().length;
			}

			@Override
			public DEMO_SCREEN getItem(int position) {
				return DEMO_SCREEN.values()[position];
			}
        	
        };
        
        mViewPager = (MyViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new OnPageSwipeListener());
    }
    
    /**
     * The ordinal equals the pager position because getItem maps a position to values()[position].
     */
    protected void selectPage(DEMO_SCREEN page){
    	mViewPager.setCurrentItem(page.ordinal());
    }
	
	private class OnPageSwipeListener extends ViewPager.SimpleOnPageChangeListener{
		private int currentIndex = 0;
		LoadNextDrawable loadNextThread = null;
		
		
		public OnPageSwipeListener() {
			// Loads the first page's animation up front so it appears before any swipe;
			// currentIndex already starts at 0 to match s1.
			new LoadNextDrawable().execute(DEMO_SCREEN.s1.ordinal());
		}
		
		@Override
		public void onPageSelected(int position) {
			changeIndex(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			
			// The alpha falls from 1 to 0 over the first half of a swipe and rises back to 1 over
			// the second half. For example, an offset of 0.25 gives 0.5, 0.5 gives 0, and 0.75
			// gives 0.5.
			if (positionOffset > 0.5f){
				setImageAlpha((positionOffset*2) - 1);
			} else {
				setImageAlpha(1 - (positionOffset*2));
			}
			
			// The image swaps at the midpoint, where it is fully transparent: below 0.5 it shows
			// the current position, and above 0.5 it shows the next one. At exactly 0.5 neither
			// branch runs.
			if (positionOffset < 0.5f && currentIndex != position) {
				changeImage(position);
			} else if (positionOffset > 0.5f && currentIndex != position+1){
				changeImage(position+1);
			}
		}

		@SuppressLint("NewApi")
		private void setImageAlpha(float alpha){
			// Newer platforms take a float from 0 to 1; older ones take an int from 0 to 255, so
			// an alpha of 0.5 becomes 127.
			if (Utilities.isNewAPI(Build.VERSION_CODES.HONEYCOMB)){
				image.setAlpha(alpha);
			} else {
				image.setAlpha((int)(255*alpha));
			}
		}

		private void changeImage(int position){
			// currentIndex is set before the load starts, because onPostExecute compares the
			// loaded page against it.
			currentIndex = position;

			// Only the most recent load is kept; an earlier one still running is cancelled.
			if (loadNextThread != null){
				loadNextThread.cancel(true);
			}

			loadNextThread = new LoadNextDrawable();
			image.setImageDrawable(null);
			loadNextThread.execute(position);
		}
		
		private void changeIndex(int position){
			DEMO_SCREEN page = DEMO_SCREEN.values()[position]; 
			switch(page){
			case s1: 
				screenIndex.setImageResource(R.drawable.demo_screen_index_1);
				break;
			case s2:
				screenIndex.setImageResource(R.drawable.demo_screen_index_2);
				break;
			case s3:
				screenIndex.setImageResource(R.drawable.demo_screen_index_3);
				break;
			case s4:
				screenIndex.setImageResource(R.drawable.demo_screen_index_4);
				break;
			case s5:
				screenIndex.setImageResource(R.drawable.demo_screen_index_5);
				break;
			}
		};
		
		private class LoadNextDrawable extends AsyncTask<Integer,Void,AnimationDrawable>{
			int page;

			@Override
			protected AnimationDrawable doInBackground(
					Integer... page) {
				
				this.page = page[0];
				AnimationDrawable result = null;
				try {
					AnimationDrawable tmp = (AnimationDrawable) getResources().getDrawable(
							DEMO_SCREEN.values()[this.page].getResId());
					// Detaches the previously loaded animation before it is replaced, so a frame
					// callback from it no longer reaches a view.
					if (nextDrawable != null){
						nextDrawable.setCallback(null);
					}
					nextDrawable = tmp;
					result = nextDrawable;
				} catch (OutOfMemoryError e){
				}

				return result;
			}
			
			@Override
			protected void onPostExecute(
					AnimationDrawable result) {
				if (result != null) {
					// A result for a page other than the one the image last switched to is detached
					// instead of shown, even before the pager's current item has caught up.
					if (page == currentIndex) {
						image.setImageDrawable(result);
						result.start();
					} else {
						result.setCallback(null);
					}
				}
			}
		}

	}
}
