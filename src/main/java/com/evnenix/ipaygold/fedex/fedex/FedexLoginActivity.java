/*
 * Signs an employee in by ID. The next button is enabled only while the ID field holds non-blank
 * text, and a click sends the trimmed ID with the stored user to the login request. On a true
 * response the ID is saved as the last login, MainActivity is started and this activity finishes.
 * Any other response only dismisses the progress and leaves the screen open. A warning view
 * follows the connection state reported by the base activity, and the app version is shown.
 */
package com.evnenix.ipaygold.fedex.fedex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.activities.BaseActivity;
import com.evnenix.ipaygold.fedex.activities.MainActivity;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.DrawableEditText;

public class FedexLoginActivity extends BaseActivity {

    DrawableEditText empId;
    Button nextBtn;
    private TextView warning;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fedex_login);
        warning = (TextView) findViewById(R.id.warning);
        empId = (DrawableEditText) findViewById(R.id.employee_id);
        nextBtn = (Button) findViewById(R.id.next);
        version = (TextView) findViewById(R.id.version);
        // Adds a clear-text drawable on the left side of the field.
        empId.addClearListenerDrawable(DrawableEditText.OnDrawableClickListener.DrawablePosition.LEFT);
        empId.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because the text is trimmed, an ID made only of spaces keeps the button
                // disabled.
                nextBtn.setEnabled(s.toString().trim().length() > 0);
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed here as well, so surrounding spaces are never sent with the ID.
                final String id = empId.getText().toString().trim();
                if (!id.isEmpty()) {
                    showProgress();
                    NetworkUtilities.getInstance(FedexLoginActivity.this).
                            fedexLogin(id, LoginUtils.getUser(FedexLoginActivity.this),
                                    new Response.Listener<Boolean>() {
                                        @Override
                                        public void onResponse(Boolean response) {
                                            dismissProgress();
                                            // A null Boolean counts as failure, so unboxing cannot
                                            // throw.
                                            if (response != null && response) {
                                                LoginUtils.setLastLogin(FedexLoginActivity.this, id);
                                                Intent awbActivity = new Intent(FedexLoginActivity.this, MainActivity.class);
                                                startActivity(awbActivity);
                                                // Finishing removes the login screen, so pressing
                                                // back in MainActivity does not return to it.
                                                finish();
                                            }
                                        }
                                    });
                }
            }
        });
        version.setText(Utilities.getAppVersion(this));
    }

    @Override
    public void onInternetConnectionStatusChanged(boolean connected) {
        super.onInternetConnectionStatusChanged(connected);
        // The warning is hidden while connected and shown while offline.
        if (connected) {
            warning.setVisibility(View.GONE);
        } else {
            warning.setVisibility(View.VISIBLE);
        }
    }
}
