package com.telvinex.android.myvolley.helper;

import com.android.volley.Response;

/**
 * Convenience-class used for implementing an empty {@link Response.Listener}
 */
public class EmptyListener<T> implements Response.Listener<T>{
	
	/**
	 * Every response, including null, is discarded without any action.
	 */
	public void onResponse(T response) {};
	

}
