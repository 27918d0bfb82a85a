/*
 * Frame that pairs a signature view with a clear button and a progress bar, all fetched by child
 * position after inflation.
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SignatureLayout extends  FrameLayout{

	SignatureView signature;
	MyImageButton clearBtn;
	ProgressBar progressBar;

	public SignatureLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SignatureLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		signature = (SignatureView) getChildAt(0);
		clearBtn = (MyImageButton) getChildAt(1);
		// Index 2 is skipped; the layout must place the ProgressBar at index 3, or the cast fails.
		progressBar = (ProgressBar) getChildAt(3);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signature.clear();
			}
		});
	}
	
	public Bitmap getSignature() {
		return signature.getBitmap();
	}
	
	/**
	 * The value goes straight to the ProgressBar, so it reads as a percentage only while the bar's
	 * maximum stays at the default of 100.
	 */
	public void setUploadingProgress(int precent) {
		progressBar.setProgress(precent);
	}
}
