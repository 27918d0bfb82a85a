package com.telvinex.android.myvolley.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.telvinex.android.myvolley.responses.MyVolleyError;
import com.telvinex.android.myvolley.toolbox.MyVolleyLog;

import java.lang.reflect.Field;

import org.apache.http.HttpStatus;

/**
 * Class <code>VolleyHelper</code> is a wrapper to {@link RequestQueue} which handles cancellations.<br/>
 */
public abstract class VolleyHelper {
	
	protected Context context;
	private RequestQueue mRequestQueue;
	
	
	protected VolleyHelper(Context context) {
		this.context = context;
		
	    // Each helper builds and starts its own queue, so two helpers share no pending requests.
	    mRequestQueue = Volley.newRequestQueue(context);
	    
//====MyVolley customizations start====
        MyVolleyLog.instantiate(context);
//====MyVolley customizations end====

	}
	
	/**
	 * Cancel all requests currently in queue - ignoring {@link REQUEST_TAG} values.<br/>
	 * @return always <code>true</code>
	 */
	public boolean cancelAll() {
	    // The filter accepts every request, so tagged and untagged requests alike are cancelled.
	    mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
	    });
	    
	    return true;
	}
	
	/**
	 * Cancel all requests with a matching REQUEST_TAG.
	 * @param tagPrefix of the requests to cancel
	 * @return <code>true</code> if canceled successfully<br/>
	 * 		   <code>false</code> if a null passed
	 * @see {@link VolleyHelper#cancelAll()}
	 */
	public boolean cancelThreads(final REQUEST_TAG tagPrefix) {
		
		// Null cancels nothing, and this is the only case that returns false.
		if(tagPrefix == null) {
			return false;
			
		} else {
			mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			    @Override
			    public boolean apply(Request<?> request) {
			    	boolean cancel = false;
			    	try {
			    		// Requests without a REQUEST_TAG land in the catch blocks below and are
			    		// left running.
			    		REQUEST_TAG tag = (REQUEST_TAG) request.getTag();
			    		// Prefix match on strings: a tag "A" cancels requests tagged "A", "AB" and
			    		// "A-1".
			    		if(tag.toString().startsWith(tagPrefix.toString())) { 

				    		VolleyLog.d("Cancelling Request %s", tagPrefix.toString());
			    			cancel = true;
			    		}
			    		
			    	} catch (ClassCastException e) {
			    		//Request is not of type REQUEST_TAG
			    	} catch (NullPointerException e) {
			    		//Request has no tag object assigned
			    	}
    			
			        return cancel;
			    }
			});
		}
		
		return true;
	}
	
	/** Returns a {@link RequestQueue} for this app */
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	public void addToQueue(Request<?> request) {
		mRequestQueue.add(request);
	}
	
	public boolean checkConnection() {
		final ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as disconnected.
		return networkInfo != null && networkInfo.isConnected();
	}
	/**
	 * WARNING Use this method wisely!<br/>
	 * Check for network-connection every 5 seconds, if connected, 
	 * activate the provided callback.
	 */
	public void waitForConnection(final Context context, final Handler.Callback callback) {
		// The Handler binds to the calling thread's Looper, so call this from a thread that has
		// one; the callback runs there.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Re-posts itself every 5000 ms until a connection is seen; the callback then runs
				// once with a null message.
				if(context != null && callback != null) {
					if(checkConnection()) {
						callback.handleMessage(null); //or use callback.handleMessage(Message)
					} else {
						handler.postDelayed(this, 5000);	//try again
					}
				}
			}
		}, 5000);
	}
	
	
	/**
	 * Methods handling logs of Volley errors are implemented here.
	 * - Allows overriding error customization
	 * 
	 * @see {@link MyErrorListener#handleHttpError}
	 * @see {@link MyErrorListener#handleAPIServerError}
	 * @see {@link MyErrorListener#handleConnectionError}
	 * @see {@link MyErrorListener#logHttpError}
	 * @see {@link MyErrorListener#handleUnknownHttpStatus}
	 */
	public static class MyErrorListener implements Response.ErrorListener {
		
		private static final String mTAG = "MyErrorListener";
		
		//TODO integrate with VolleyHelper, so MyErrorListener doesn't have to be provided by class extending VolleyHelper
		
		protected MyErrorListener() {
			super();
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
	    	// These defaults reach handleAPIServerError unchanged unless the error is a
	    	// MyVolleyError.
	    	String status = "-1";
	    	String errorMsg = "";
	    	Object responseObject = null;

	    	// A null error is only logged; no handler is called.
	    	if(error == null) {
				VolleyLog.e(this.getClass().getSimpleName(), "NULL ERROR");
	    	} else {
	    		
		        // getMessage may return null; it is normalised to empty so the string checks below
		        // need no null test.
		        errorMsg = error.getMessage();
	            errorMsg = errorMsg != null ? errorMsg : "";
	            
		        if(error instanceof MyVolleyError) {
		        	
		        	status = ((MyVolleyError) error).getStatus();
		        	responseObject = ((MyVolleyError) error).getResponseObject();
		        	
		        } else {	//some common cases are handled separately
		        	
				    // Only statuses other than 200 that equal a constant in HttpStatus count here;
				    // the raw body goes to the handler.
				    if(isHttpError(error)) { 	//test httpStatus first!
				        final int httpStatus = error.networkResponse.statusCode;
			            	
				    	VolleyLog.e("MyErrorListener, onErrorResponse: HTTP error " + httpStatus);
				    	handleHttpError(httpStatus, error.networkResponse.data);
				        return;
				    	
				    } else if(error.networkResponse == null) {
				    	
			        	//communication error
				    	if(error instanceof NoConnectionError) {	
				    		
					    	VolleyLog.e("MyErrorListener, onErrorResponse: noConnectionError: " + errorMsg);
				            handleConnectionError(CONNECTION_ERRORS.NOCONNECTION, errorMsg);
				            return;
				    		
				    	} else if(error instanceof TimeoutError) {
				    		
					    	VolleyLog.e("MyErrorListener, onErrorResponse: timeoutError(socket OR connection): " + errorMsg);
				            handleConnectionError(CONNECTION_ERRORS.VOLLEY_TIMEOUT, errorMsg);
				            return;

				    	} else {
				    		
					    	VolleyLog.e("MyErrorListener, onErrorResponse: networkResponse is null, error is of type " + 
		        						error.getClass().getSimpleName());
				            handleConnectionError(CONNECTION_ERRORS.UNKONWN_ERROR, errorMsg);
				            return;
				    	}
				    	
				    } else {
				    	
				    	VolleyLog.e("MyErrorListener, onErrorResponse: Unknown HTTP status " + error.networkResponse.statusCode);
				    	// Reached when a response exists but its status is 200 or matches no
				    	// HttpStatus constant. There is no return, so handleAPIServerError also
				    	// runs with status "-1".
				    	handleUnknownHttpStatus(errorMsg);
		
				    }
		        }
		
		    	// Status stays "-1" and data null unless the error is a MyVolleyError.
		    	handleAPIServerError(status, errorMsg, responseObject);
	    	}

	    	return;
		}
		

		/** Convenience method to detect and handle an HTTP error.<br/>
		 *  Override in order to implement custom error handling.<br/>
		 */
		protected void handleHttpError(int statusCode, byte[] data) {}
		
		/** Identical to {@link MyErrorListener#handleHttpError(int, byte[])} but without the data */
		protected void handleHttpError(int statusCode) {}
		
		/** Convenience method to handle API Server errors.<br/>
		 *  Override in order to implement custom error handling.<br/>
		 */
		protected void handleAPIServerError(String statusStr, String message, Object data) {}

		/** Convenience method to handle connection errors (no data).<br/>
		 *  Override in order to implement custom error handling.<br/>
		 */
		protected void handleConnectionError(MyErrorListener.CONNECTION_ERRORS status, String message) {}


		/** Convenience method to handle and log an HTTP error.<br/>
		 *  Override in order to implement custom error handling.<br/>
		 */
		protected void logHttpError(int httpStatus, String... data) {
			// Reflective scan over HttpStatus public fields; the first constant with an equal
			// value names the status. Only data[0] is appended; further varargs are ignored.
			Field[] customFields = HttpStatus.class.getFields();
			for(int i=0; i<customFields.length; i++) {
				try {
					// get(null) reads a static field; a non-Integer value throws
					// ClassCastException, which is printed and the scan continues.
					if(httpStatus == (Integer) customFields[i].get(null)) {
				    	MyVolleyLog.log(mTAG, "SERVER ERROR: STATUS_CODE: " + httpStatus + " - " + 
				    						customFields[i].getName() + (data != null && data.length > 0 ? data[0] : ""));
				    	return;
				    }
				    
	            } catch (IllegalAccessException e) {
	            	e.printStackTrace();
	            } catch (IllegalArgumentException ia) {
	            	ia.printStackTrace();
	            } catch (ClassCastException cc) {
	            	cc.printStackTrace();
	            }
		    }
        }
        
		
	    /** True only if error is an HTTP error */
	    protected boolean isHttpError(VolleyError error) {
	        if(error == null) {
				MyVolleyLog.log(mTAG, "NULL ERROR");
	        	
	        } else if(error.networkResponse != null) {
	        
		        final int httpStatus = error.networkResponse.statusCode;
		        
		        // 200 is never treated as an error, even though HttpStatus declares it.
		        if(HttpStatus.SC_OK == httpStatus) {
			        return false;
			        
			    } else {
			    	
		            Field[] customFields = HttpStatus.class.getFields();
		            for(int i=0; i<customFields.length; i++) {
		                try {
		                    if(httpStatus == (Integer) customFields[i].get(null)) {
		                    	return true;
		                    }
		                    
		                } catch (IllegalAccessException e) {
		                	e.printStackTrace();
		                } catch (IllegalArgumentException ia) {
		                	ia.printStackTrace();
		                } catch (ClassCastException cc) {
		                	cc.printStackTrace();
		                }
		            }
		            
			    }
	        
	        }

	        // A null error, no response, or a status absent from HttpStatus all yield false.
	        return false;
	    }
	    
	    /**
	     * toString returns statusId, so VOLLEY_TIMEOUT prints "2" and UNKONWN_ERROR prints "-1".
	     */
	    public enum CONNECTION_ERRORS {
	    	UNKONWN_ERROR(-1),
	    	ENETUNREACH(1),	//Network is unreachable
	    	VOLLEY_TIMEOUT(2),	//timeoutError means both socket AND connection timeouts
	    	ETIMEDOUT(3),
	    	EHOSTUNREACH(4),
	    	NOCONNECTION(5);
	    	
	    	private final int statusId;
	    	
	    	private CONNECTION_ERRORS(int statusId) {
	    		this.statusId = statusId;
	    	}

			public String toString() {
				return String.valueOf(statusId);
			}

			public int getStatusId() {
				return statusId;
			}
	    }
	    
	    /** Handle non-HTTP errors here */
		private void handleUnknownHttpStatus(String errorMsg) {
	    	CONNECTION_ERRORS cE;
		    
		        // Order matters: ENETUNREACH is tested first, so a message naming both it and
		        // ETIMEDOUT maps to ENETUNREACH. An empty message maps to VOLLEY_TIMEOUT. errorMsg
		        // is never null here because onErrorResponse normalises it.
		        if(errorMsg.contains("ENETUNREACH") ) {
		            cE = CONNECTION_ERRORS.ENETUNREACH;
		            
		        } else if(errorMsg.isEmpty()) {
		            cE = CONNECTION_ERRORS.VOLLEY_TIMEOUT;
		        
		        } else if(errorMsg.contains("ETIMEDOUT")) {
		        	cE = CONNECTION_ERRORS.ETIMEDOUT;
		        	
		        } else if(errorMsg.contains("EHOSTUNREACH")) {
		        	cE = CONNECTION_ERRORS.EHOSTUNREACH;
		        	
		        } else {
			    	VolleyLog.e("MyErrorListener, handleUnknownHttpStatus: unknown error " + errorMsg);
		        	
		        	cE = CONNECTION_ERRORS.UNKONWN_ERROR;
		        }
		        
		        handleConnectionError(cE, errorMsg);
		}
	}


}
