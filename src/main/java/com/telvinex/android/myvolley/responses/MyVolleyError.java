/*
 * A Volley error that also carries a status string and an optional response object, while the
 * message goes to VolleyError as usual.
 */
package com.telvinex.android.myvolley.responses;

import com.android.volley.VolleyError;

public class MyVolleyError extends VolleyError {

	private static final long serialVersionUID = 5915629281038310745L;
	private String code;
	private Object responseObject;
	
	/**
	 * Leaves responseObject null.
	 */
	public MyVolleyError(String errorStatus, String errorMessage){
	   this(errorStatus, errorMessage, null);
	 }
	 
	 public MyVolleyError(String errorStatus, String errorMessage, Object responseObject){
		 super(errorMessage);
		 this.code = errorStatus;
		 this.responseObject = responseObject;
	}
 
	 /**
	  * Returns the errorStatus passed to the constructor.
	  */
	 public String getStatus(){
		 return code;
	 }
	 
	 public Object getResponseObject(){
		 return responseObject;
	 }
	 
}
