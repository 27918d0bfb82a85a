/*
 * Full-screen, dimmed prompt that shows the item name from the intent in its title and returns a
 * typed quantity. Update returns RESULT_OK with the trimmed text under
 * SELECT_QUANTITY_EXTRA_QUANTITY; cancel and back return RESULT_CANCELED. The views are bound in
 * onPostCreate, after onCreate has set the layout.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnenix.ipaygold.fedex.R;

public class SelectQuantityActivity extends BaseActivity implements View.OnClickListener {
	public static final String SELECT_QUANTITY_EXTRA_QUANTITY = "item_quantity";
	public static final String SELECT_QUANTITY_EXTRA_ITEM_NAME = "item_name";
	
	private EditText quantity;
	private Button update;
	private TextView title;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_select_quantity);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		quantity = (EditText) findViewById(R.id.quantity);
		update = (Button) findViewById(R.id.update);
		title = (TextView) findViewById(R.id.title);
		
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		update.setOnClickListener(this);
		// A missing name extra is appended as the text "null", inside the quotes.
		title.append("\"" + getIntent().getStringExtra(SELECT_QUANTITY_EXTRA_ITEM_NAME) + "\"");
		
		
		//dim view
		new Handler().postDelayed(new Runnable(){
			public void run() {
				getWindow().getAttributes().dimAmount=0.8f;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}, 100L);
	}
	
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}
	
	

	@Override
	public void onClick(View v) {
		Intent result = new Intent();
		// The quantity is returned as unvalidated text, which may be empty, so the caller has to
		// parse it.
		result.putExtra(SELECT_QUANTITY_EXTRA_QUANTITY, quantity.getText().toString().trim());
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
