/*
 * Main screen of the app. It opens on the Fedex pager page with swiping off, shows a warning view
 * while there is no connection, and routes each incoming intent. A login flag opens the login
 * drawer item. A link with the custom scheme registers the device using credentials from the link.
 * Otherwise an "open_awb" flag asks the server for the sum due: a zero sum shows the server
 * message and clears the AWB page, while any other sum moves to the payment page and passes it the
 * response. The drawer enum maps each item to a command string, and that string decides what
 * selecting the item shows or does.
 */
package com.evnenix.ipaygold.fedex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.fedex.FedexAWBFragment;
import com.evnenix.ipaygold.fedex.fedex.FedexLoginActivity;
import com.evnenix.ipaygold.fedex.fragments.BaseFragment;
import com.evnenix.ipaygold.fedex.fragments.LoginFragment;
import com.evnenix.ipaygold.fedex.fragments.PaymentFragment;
import com.evnenix.ipaygold.fedex.fragments.WebViewFragment;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.network.NetworkUtilities;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;
import com.evnenix.ipaygold.fedex.views.MyDialog;

import java.util.Map;

public class MainActivity extends BaseBluetoothActivity {

	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Boolean intent extra key. When true, onPostCreate and onNewIntent open the login drawer item
	 * instead of the other routes.
	 */
	public static final String REQUEST_OPEN_LOGIN_FRAGMENT = "open_login";

	/**
	 * Assigned in onCreate and toggled by onInternetConnectionStatusChanged: visible while
	 * disconnected, gone while connected.
	 */
	TextView warning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupViewPager();
		selectPage(PAGER_FRAGMENT.FEDEX);
		setSwipeEnabled(false);
		warning = (TextView) findViewById(R.id.warning);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			String reason = intent
					.getStringExtra("uncaught_exception");
			// The crash text is checked first, so it wins over the login flag, the URL and the AWB
			// flag; only onPostCreate looks for it.
			if (reason != null) {
				MyDialog.create(this).setMessage(0, reason).show();
			} else if (intent.getBooleanExtra(REQUEST_OPEN_LOGIN_FRAGMENT, false)) {
				selectDrawerItem(DRAWER_ITEM.login.ordinal());
			} else if (!tryToLoginFromUrl(intent)
					&& intent.getBooleanExtra("open_awb", false)) {
				getFedexSumToPay();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same routing as onPostCreate but without the crash-text check. tryToLoginFromUrl runs
		// first, and the sum request happens only if it returned false.
		if (intent != null) {
			if (intent.getBooleanExtra(REQUEST_OPEN_LOGIN_FRAGMENT, false)) {
				selectDrawerItem(DRAWER_ITEM.login.ordinal());
			} else if (!tryToLoginFromUrl(intent)
					&& intent.getBooleanExtra("open_awb", false)) {
				getFedexSumToPay();
			}
		}
	}

	@Override
	public void onInternetConnectionStatusChanged(boolean isConnected) {
		super.onInternetConnectionStatusChanged(isConnected);
		if (isConnected) {
			warning.setVisibility(View.GONE);
		} else {
			warning.setVisibility(View.VISIBLE);
		}
	}

	// ------------------------------------------------------------------
	private void getFedexSumToPay() {

		// The progress indicator is dismissed as the first step of the response, so it is
		// dismissed even when the response is null and nothing else happens.
		showProgress();
		NetworkUtilities.getInstance(this).fedexGetSumToPay(
				MyApplication.isHandoff(), MyApplication.getOrderNum(),
				MyApplication.getAwbList(),
				new Response.Listener<Map<String, Object>>() {

					@Override
					public void onResponse(Map<String, Object> response) {
						dismissProgress();
						if (response != null) {
							// The sum is read as a Double and compared exactly with zero. Any
							// non-zero value, for example 12.5, takes the payment branch.
							if (((Double) response
									.get("sum"))
									.doubleValue() == 0D) {
								// AWB can't be paid
								String msg = (String) response
										.get("message");
								msg += "\n"
										+ getString(R.string.fedex_awb_cant_pay);
								MyDialog.create(MainActivity.this)
										.setMessage(0, msg).show();
								BaseFragment awbFrag = getPage(PAGER_FRAGMENT.FEDEX);
								if (awbFrag != null)
									((FedexAWBFragment) awbFrag).clear();
							} else {
								// AWB can be paid
								selectPage(PAGER_FRAGMENT.PAYMENT);
								// The payment page is selected before it is fetched, and the whole
								// response map is handed to it.
								BaseFragment paymentFrag = getPage(PAGER_FRAGMENT.PAYMENT);
								if (paymentFrag != null)
									((PaymentFragment) paymentFrag)
											.onAwbLoggedIn(response);
							}
						}
					}
				});
	}

	/**
	 * Returns true only when the scheme matches and all four query values m, u, p and h are
	 * present. Registration then finishes later, so true means it started, not that it succeeded.
	 * A link missing a value shows an error dialog and returns false.
	 */
	private boolean tryToLoginFromUrl(Intent intent) {

		if (intent != null) {
			String schema = intent.getScheme();
			if (schema != null
					&& schema.equals("yaad.ipayfedex")) {

				Uri url = intent.getData();
				final String terminal = url.getQueryParameter("m");
				final String username = url.getQueryParameter("u");
				final String password = url.getQueryParameter("p");
				String s_isHash = url.getQueryParameter("h");
				if (terminal == null || username == null || password == null
						|| s_isHash == null) {
					MyDialog.create(this)
							.setHeader(R.string.dialog_title_reg_url_error)
							.show();
				} else {
					// Only "1" marks the password as hashed; any other value, such as "0", leaves
					// it stored only as the plain initial parameter.
					boolean isHash = s_isHash.equals("1");
					LoginUtils.setInitialUserParameters(this, username,
							password, Utilities.getHashedDeviceId(this),
							terminal);
					if (isHash)
						LoginUtils.setUserHashPassword(this, password);
					// do registration
					showProgress(true);
					NetworkUtilities
							.getInstance(this)
							.registerNewDevice(
									new MyVolleyRequests.UserParamObject(LoginUtils
											.getUserParameters(this),
											"iPay4"),
									new Response.Listener<Boolean>() {

										@Override
										public void onResponse(
												Boolean registrationSuccess) {
											dismissProgress();
											// Clearing the data also clears the scheme, so
											// handling this intent again returns false and does
											// not register twice.
											intent.setData(null);
											if (registrationSuccess) {
												MyDialog
														.create(
																MainActivity.this,
																-1)
														.setAutoDismiss(true, 2)
														.setHeader(
																R.string.dialog_title_login_successful_from_url)
														.setMessage(
																0,
																LoginUtils
																		.getTerminalName(MainActivity.this))
														.show();
												// The item cache is cleared only after a successful
												// registration. A failure instead wipes the stored
												// user parameters set above.
												MyApplication
														.clearItemCache();
											} else {
												// registration failed
												LoginUtils
														.clearUserParameters(MainActivity.this);
											}
											// Runs after both outcomes so the drawer title matches
											// the stored login.
											updateDrawerTitle();
										}
									});
					return true;
				}
			}
		}
		return false;
	}

	// ------------------------------------------------------------------

	public boolean isAnyDrawerFragmentOpen() {
		return (getVisibleDrawerFragment() != null);
	}

	@Override
	public BaseFragment getDrawerFragment(int position) {

		BaseFragment frag = null;
		// The position is used as an ordinal, so the enum order must match the drawer order. A
		// position past the last item throws ArrayIndexOutOfBoundsException.
		DRAWER_ITEM item = DRAWER_ITEM.values()[position];
		switch (item) {
		default:
			// Items without a case get a web page keyed by their command string; for example,
			// tech_support gives "support".
			frag = new WebViewFragment(item.toString());
			break;
		case login:
			frag = new LoginFragment(new LoginFragment.OnLoginFinishListener() {
				
				@Override
				public void loginFinished(boolean isLoginOk) {					
					updateDrawerTitle();
					if (isLoginOk) {
						// After a successful login the drawer fragment closes, and the Fedex login
						// activity starts 2500 ms later.
						closeDrawerVisibleFragment();
						// open the Fedex login screen after a short delay
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								Intent fedexLogin = new Intent(MainActivity.this, FedexLoginActivity.class);
								startActivity(fedexLogin);							
							}
						},2500);
					}
				}
			});
			break;
		// These items return null and get no drawer fragment; onItemSelected handles them instead.
		case how_it_works:
		case receive_payment:
		case fdx_logout:
			break;
		}
		if (frag != null) {
			// onPageIn is called only on a fragment that was actually created.
			frag.onPageIn();
		}
		return frag;
	}

	@Override
	public void onItemSelected(int position) {

		DRAWER_ITEM item = DRAWER_ITEM.values()[position];
		switch (item) {
		default:
			// tech_support, login and about fall here and reset the action bar icon to 0.
			setActionBarIcon(0);
			break;
			
		case receive_payment:
			selectPage(PAGER_FRAGMENT.FEDEX);
			break;
		case how_it_works:
			Intent demoScreens = new Intent(this, DemoScreensActivity.class);
			startActivity(demoScreens);
			break;
		case fdx_logout:
			MyDialog
					.create(this, 0, 0)
					.setMessage(R.string.fedex_dialog_msg_logout)
					.setOkCallback(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message arg0) {
							
							// only the last login is cleared; the user details are kept
							LoginUtils.setLastLogin(MainActivity.this, null);
	
							Intent fedexLogin = new Intent(MainActivity.this,
									FedexLoginActivity.class);
							startActivity(fedexLogin);
							// Finishing after starting the login activity takes this screen off
							// the back stack.
							MainActivity.this.finish();
							return true;
						}
					}).show();
			break;
		}
	}

	/**
	 * The declaration order sets the ordinals used as drawer positions. Each constant holds the
	 * command returned by toString.
	 */
	public enum DRAWER_ITEM {
		receive_payment("payment"), tech_support("support"), login("login"), how_it_works(
				"how"), about("about"), fdx_logout("fdx_logout");

		String iCommand;

		DRAWER_ITEM(String cmd) {
			iCommand = cmd;
		}

		/**
		 * Returns the command string rather than the constant name, and getDrawerFragment passes
		 * it to WebViewFragment.
		 */
		public String toString() {
			return iCommand;
		};
	}
}
