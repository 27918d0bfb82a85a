/*
 * Shows a web page for one command. The constructor stores the command in the arguments,
 * onCreateView reads it back, and once the view is created it is sent with the logged-in user to
 * MyWebView. A progress indicator is shown before loading and dismissed when the page finishes;
 * the screen has an empty menu and no request tags.
 */
package com.evnenix.ipaygold.fedex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnenix.ipaygold.fedex.R;
import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.views.MyWebView;

import java.util.ArrayList;
import java.util.List;

public class WebViewFragment extends ActionBarFragment {

	String iCommand;

	public WebViewFragment() {
	}

	/**
	 * The command is kept in the arguments too, so a fragment the system builds again has it.
	 */
	public WebViewFragment(String iCommand) {
		this.iCommand = iCommand;
		Bundle args = new Bundle();
		args.putString("iCommand", iCommand);
		setArguments(args);
	}

	MyWebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The command is read from the arguments rather than the field, because a fragment rebuilt
		// through the empty constructor has only its arguments. The arguments must therefore hold
		// the command.
		iCommand = getArguments().getString("iCommand");
		mLayout = inflater.inflate(R.layout.fragment_webview, container, false);
		webView = (MyWebView) mLayout.findViewById(R.id.webview);
		webView.setOnPageFinishedListener(new MyWebView.OnPageFinishedListener() {

			@Override
			public void onPageFinished(String url) {
				dismissProgress();
			}
		});
		return mLayout;
	}

	@Override
	protected int getMenuId() {
		// Any items already in the menu are cleared before the empty menu resource is returned.
		menu.clear();
		return R.menu.empty;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The page-finished listener set in onCreateView dismisses this progress indicator.
		showProgress();
		String url = MyVolleyRequests.gatewayUrl("https://payments.example/cgi-bin/pay/gateway.pl");
		webView.loadUrl(url, LoginUtils.getUser(context), iCommand);

	}

	@Override
	protected List<MyVolleyRequests.TAGS> getTags() {
		// Returns a new empty list, since this screen tags no network requests.
		List<MyVolleyRequests.TAGS> tags = new ArrayList<MyVolleyRequests.TAGS>();
		return tags;
	}
}
