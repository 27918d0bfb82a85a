/*
 * A WebView that loads every link inside itself rather than handing it to a browser, and tells one
 * listener each time a page finishes loading. loadUrl with a user and a command builds an
 * url-encoded form body and posts it to the given url. The settings setters pass straight through
 * to getSettings().
 */
package com.evnenix.ipaygold.fedex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnenix.ipaygold.fedex.network.MyVolleyRequests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView that keeps navigation inside itself and reports each finished page.
 */
public class MyWebView extends WebView {

    /**
     * Read at callback time, so it can be set before or after loading starts; null means finished
     * pages go unreported.
     */
    private OnPageFinishedListener pageFinishedListener;

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets this view load the link itself instead of a browser.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pageFinishedListener != null) {
                    pageFinishedListener.onPageFinished(url);
                }
            }
        });
    }

    /**
     * Posts the user's fields and the command to url as an url-encoded form, like the gateway
     * requests of MyVolleyRequests.
     */
    public void loadUrl(String url, MyVolleyRequests.UserParamObject user, String iCommand) {
        // The command goes in first, so if user.toMap() holds an "iCommand" key, putAll replaces
        // the command with that value.
        Map<String, String> params = new HashMap<String, String>();
        params.put("iCommand", iCommand);
        params.putAll(user.toMap());

        // Pairs follow HashMap order, not insertion order, and each ends with '&'; e.g. iCommand
        // "a b" alone gives "iCommand=a+b&".
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A missing value (e.g. signed out) is sent empty.
                String value = entry.getValue() != null ? entry.getValue() : "";
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value, "UTF-8"))
                        .append('&');
            }
            // postUrl sends the body as a POST to url, so the page loads from the server's reply.
            postUrl(url, body.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding not supported: UTF-8", e);
        }
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        pageFinishedListener = listener;
    }

    public void setBuiltInZoomControls(boolean enabled) {
        getSettings().setBuiltInZoomControls(enabled);
    }

    public void setLoadWithOverviewMode(boolean overview) {
        getSettings().setLoadWithOverviewMode(overview);
    }

    public void setUseWideViewPort(boolean use) {
        getSettings().setUseWideViewPort(use);
    }

    public interface OnPageFinishedListener {
        public void onPageFinished(String url);
    }
}
