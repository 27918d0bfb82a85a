package com.telvinex.android.myvolley.responses;

import android.content.Context;

import com.android.volley.Response;

import java.lang.ref.WeakReference;

/**
 * Holds the Context only weakly, so a pending response does not keep an Activity alive.
 */
public abstract class ResponseListener<T> implements Response.Listener<T> {
    private WeakReference<Context> mWeakContext = null;


    public ResponseListener(Context context) {
        //use a weak reference
        if(context != null) {
            mWeakContext = new WeakReference<>(context);
        }
    }

    /**
     * Returns null if no context was given or if it has since been collected.
     */
    public Context getContext(){
        return mWeakContext != null
                ? mWeakContext.get()
                : null;
    }

    /**
     * calls {@link #onResponse(Object)} unless the context check fails
     * @param response
     * @param checkActivity
     * if true, only call {@link #onResponse(Object)} if there's still a reference to the context
     */
    public void onResponse(T response, boolean checkActivity) {
        // With a null context passed to the constructor, a true checkActivity drops every
        // response.
        if( ! checkActivity || getContext() != null) {
            onResponse(response);
        }
    }

}
