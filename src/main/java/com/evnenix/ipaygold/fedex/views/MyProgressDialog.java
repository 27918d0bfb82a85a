package com.evnenix.ipaygold.fedex.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;

/**
 * Undecorated progress dialog. A touch outside does not cancel it.
 */
public class MyProgressDialog extends Dialog {

	private MyProgressDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
	}
	
	public static MyProgressDialog create(Context context) {
		return create(context, false);
	}
	
	/**
	 * 
	 * @param context
	 * @param dim whether the background behind the Dialog is dimmed (otherwise it stays transparent)
	 * @return
	 */
	public static MyProgressDialog create(Context context, boolean dim) {
		return create(context, dim, 0);
	}
	
	/**
	 * @param context
	 * @param dim whether the background behind the Dialog is dimmed (otherwise it stays transparent)
	 * @param titleId a title caption (if 0 given, there will be no caption).
	 * @return
	 */
	public static MyProgressDialog create(Context context, boolean dim, int titleId) {
		MyProgressDialog progressDialog = new MyProgressDialog(context);

		// The window feature must be requested before setContentView.
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progress_dialog);
		
		// The title and its background are applied only for titleId > 0.
		if(titleId > 0) {
			TextView title = (TextView)progressDialog.findViewById(R.id.title);
			title.setText(titleId);
			title.setVisibility(View.VISIBLE);
			progressDialog.findViewById(R.id.layout).setBackgroundResource(R.drawable.progress_back);
		}
		
		// The background stays undimmed unless dim is true, which includes the one-argument
		// create.
		if(!dim) {
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		return progressDialog;

	}
	
}
