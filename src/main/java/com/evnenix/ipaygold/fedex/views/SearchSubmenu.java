/*
 * Search bar that opens when its field is touched, closes through a cancel control, and feeds
 * every text change to an optional Filter. onFinishInflate wires up the field at child 1 and the
 * cancel text at child 2, so the layout must put those views there. Whether cancel is visible is
 * the open state. A touch shows cancel and hides the action bar. A click on cancel hides it,
 * clears the text, shows the bar again and closes the keyboard, after first animating the
 * containing layout when one is set. setHint and filter use the field, so they need inflation to
 * have finished.
 */
package com.evnenix.ipaygold.fedex.views;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.utils.Utilities;

@SuppressLint("NewApi")
public class SearchSubmenu extends LinearLayout {

	DrawableEditText search;
	View containingLayout;
	ActionBar customBar;
	TextView cancel;
	Filter filter;

	public SearchSubmenu(Context context) {
		super(context);
	}

	public SearchSubmenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public SearchSubmenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child 0 is not used here; a view of another type at index 1 or 2 makes the cast throw.
		search = (DrawableEditText) getChildAt(1);
		cancel = (TextView) getChildAt(2);

		search.setOnEditTextTouchListener(new OnSearchTouchListener());
		// Puts a clear drawable on the left of the field; DrawableEditText handles its clicks.
		search.addClearListenerDrawable(DrawableEditText.OnDrawableClickListener.DrawablePosition.LEFT);
		cancel.setOnClickListener(new OnCancelClickedListener());
		search.addTextChangedListener(new OnSearchTextChanged());
	}

	public void setHint(int stringRes) {
		search.setHint(stringRes);
	}
	
	public void setActionBar(ActionBar bar) {
		this.customBar = bar;
	}
	
	public void setContainingLayout(View v) {
		containingLayout = v;
	}

	public void setSearchFilter(Filter filter) {
		this.filter = filter;
	}

	public void filter(String filterString) {
		// Setting the text runs the TextWatcher, so this also applies the filter.
		search.setText(filterString);
	}

	public void onPageOut() {
		// Closes through the same click path the user takes, so the bar, text and keyboard are
		// restored in the same way.
		if(isOpened())
			cancel.performClick();
	}

	public boolean isOpened() {
		return cancel.getVisibility() == View.VISIBLE;
	}

	public boolean close() {
		// Reports whether the bar was open before the call.
		boolean isOpened = isOpened();
		if(isOpened)
			cancel.performClick();
		return isOpened;
	}

	private class OnSearchTouchListener implements DrawableEditText.OnEditTextTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// The first touch opens the bar; a touch while it is already open only brings the
				// keyboard back.
				if(cancel.getVisibility() != VISIBLE) {
					cancel.setVisibility(View.VISIBLE);
					if(customBar != null)
						customBar.hide();
				}
				else
					Utilities.showKeyboard(search);
			}
		}
	}

	private class OnCancelClickedListener implements OnClickListener{

		Handler handler = new Handler();

		Runnable closeKeyboardRunnable = new Runnable() {

			@Override
			public void run() {
				Utilities.closeKeyboard(search);
				search.requestFocus(FOCUS_UP);
			}
		};

		@Override
		public void onClick(View v) {
			v.setVisibility(View.GONE);
			// Clearing the text runs the watcher, which resets the filter with an empty string.
			search.setText(null);
			if(containingLayout != null) {
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.search_submenu_layout_in);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The action bar reappears when the animation starts, not when it ends.
						if(customBar != null)
							customBar.show();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The keyboard closes 250 ms after the animation ends, posted on the
						// Handler created with this listener.
						handler.postDelayed(closeKeyboardRunnable, 250);	
					}
				});
				containingLayout.startAnimation(anim);
			}
			else {
				if(customBar != null)
					customBar.show();
				closeKeyboardRunnable.run();
			}
		}
	}

	private class OnSearchTextChanged implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Edits are filtered only once a Filter has been set; earlier edits are not replayed.
			if(filter != null)
				filter.filter(s.toString());
		}
	}
}
