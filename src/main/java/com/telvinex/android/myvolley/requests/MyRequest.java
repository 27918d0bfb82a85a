package com.telvinex.android.myvolley.requests;

import android.os.SystemClock;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telvinex.android.myvolley.helper.HttpStatusCodes;
import com.telvinex.android.myvolley.toolbox.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Class <code>MyRequest</code> parses JSON response bodies into a {@link Map} and tracks the request's lifetime.<br/>
 * Other than that, use it in the same way you'd use <code>Request</code>.<br/>
 */
public abstract class MyRequest<T> extends Request<T> {
	
	/**
	 * Extend this interface and pass it with {@link setOnRequestFinishListener}<br/>
	 * ...In order to be notified once the request has done its job (either successfully or not)
	 */
	public interface OnRequestFinishedListener {
		void onRequestFinished(MyRequest<?> request);
	}
	
	public static final String DEFAULT_RESPONSE_STRING_FORMAT = "UTF-8";
	
	/**
	 * 0 means no marker has been added yet; the first non-final marker sets it once.
	 */
	private long mBirthTime = 0;
	
	/**
	 * -1 until stopCounting measures it; getLifetime returns this raw value.
	 */
	private long requestLifetime = -1;
	
	/**
	 * -1 until getCacheEntry starts the counter; while it is -1, stopCounting records nothing.
	 */
	private long lifetimeCounter = -1;
	
	/** Indicates whether to include time spent in queue in this request's lifetime calculation. FALSE by default */
	private boolean includeTimeInQueue = false;
	
	/** Indicates whether to include time spent getting error responses in this request's lifetime calculation. TRUE by default */
	private boolean includeErrorResponses = true;

	/** A map containing headers to be added to every request, of any type and in any app */
	private static Map<String, String> crossAppHeaders = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * These fields are static, so content type and headers apply to every MyRequest in the
	 * process, across all queues.
	 */
	private static String crossAppContentType = null;
	private static boolean useDefaultParamEncoding = true;

	OnRequestFinishedListener listener;
	
	private String responseStringFormat = DEFAULT_RESPONSE_STRING_FORMAT;

	/**
	 * getParams returns this map itself, so subclasses fill it before the body is built.
	 */
	protected Map<String, String> requestParams = new HashMap<String, String>();
	
	protected Response.Listener<T> responseListener;

	
	/**
	 * Create a new instance.<br/>
	 * 
	 * @param method Request-method
	 * @param url Request-url
	 * @param errorListener Optional
	 * @param responseListener Optional
	 */
	public MyRequest(int method, String url, Response.ErrorListener errorListener, Response.Listener<T> responseListener) {
		super(method, url, errorListener);
		this.responseListener = responseListener;
	}
	
	/**
	 * Create a new instance without a response listener.
	 */
	public MyRequest(int method, String url, Response.ErrorListener errorListener) {
		this(method, url, errorListener, null);
	}

	
	@Override
	public Map<String, String> getParams() {
		return requestParams;
	}
	
	@Override
	protected void deliverResponse(T response) {
		// With no listener, successful responses are dropped silently.
		if(responseListener != null) {
			responseListener.onResponse(response);
		}
	}
	
	/**
	 * Parses a raw String received as response into a {@link Map} object holding {@link Object} objects as values.
	 * @param response
	 * @return
	 */
	private Map<String, Object> parseRawResponse(byte[] response) {
		
		// Stays null only when the charset name is unsupported; parseNetworkResponse treats null
		// as a parse failure.
		Map<String, Object> parsedResponse = null;
        
        try {
            String jsonString = new String(response, responseStringFormat);
            
            // An empty body yields an empty map rather than an error.
            if(jsonString != null && !jsonString.isEmpty()) {
        		Log.d(VolleyLog.TAG, (getClass().getSimpleName() + ": parseResponse()") + '\n' + jsonString);
                parsedResponse = (Map<String, Object>) JsonUtils.fromJsonString(jsonString);
            	
            } else {
				VolleyLog.d((getClass().getSimpleName() + ": response is empty, returning an empty Map"));
            	parsedResponse = new HashMap<String, Object>();
            	
            }
            
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
            
        }
        
        return parsedResponse;
		
	}
	
	@Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        byte[] responseData = response.data;

        
        // handle a failed server response
        if (response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {
        	
        	//TODO send error with response data
            VolleyError err = new VolleyError(response); 
        	// Any status other than exactly 200 fails, including other 2xx codes such as 204.
        	return Response.error(err);
        	
        } else if(responseData == null) {	// handle a failed server response
        	
        	//TODO send error with response data
        	String msg = "response returned null data";
        	VolleyError err = new VolleyError(msg); 
        	return Response.error(err);	
        	
        } else {
        	
	        // now parse the raw data the server returned
	        Map<String, Object> parsedResponseMap = parseRawResponse(responseData);
	        
	        if(parsedResponseMap != null) {
            	// Headers are parsed before the map, so parseResponseMap can use values captured
            	// there.
            	parseResponseHeaders(response.headers);
	            
	            return parseResponseMap(parsedResponseMap, HttpHeaderParser.parseCacheHeaders(response));
		        
	        } else {
	        	
		        //if parsing failed
	        	//TODO send error with response data
	        	String msg = "error parsing response body";
	        	VolleyError err = new VolleyError(msg); 
	        	return Response.error(err);	
	        }
        }
    }
	
	/**
	 * Implement if expecting anything more than a status code in the response Header.
	 * @param headers
	 */
	protected void parseResponseHeaders(Map<String, String> headers) {};
	
	
	/**
	 * A generic callback to parsing the response data to a map<> object.
	 * @param parsedResponseMap
	 * @param cacheEntry
	 * @return
	 */
	protected Response<T> parseResponseMap(Map<String, Object> parsedResponseMap, Cache.Entry cacheEntry) {
        //subclasses should override
		return Response.error(new VolleyError("method not implemented"));
	};
	
	
	/**
	 * This charset name decodes response bytes; an unsupported name makes every successful
	 * response fail with "error parsing response body".
	 */
	protected void setResponseStringFormat(String format) {
		this.responseStringFormat = format;
	}
	
	/**
	 * Indicate whether to include the time the request spent in queue in its (life time) time calculations.<br/>
	 * This only affects {@link getLifetime} and its related methods in this class.<br/>
	 * 								(PRIVATE VARIABLE <code>mBirthTime</code>)<br/> 
	 * @param include - set TRUE to include time spent in queue,<br/>
	 * 					set FALSE to exclude time spent in queue
	 */
	public void setLifeTimeIncludeTimeInQueue(boolean include) {
		this.includeTimeInQueue = include;
	}

	/**
	 * Indicate whether to stop calculating request life-time when error occurs.<br/>
	 * This only affects {@link getLifetime} and its related methods in this class.<br/>
	 * @param include - set TRUE to stop counting on error,<br/>
	 * 					set FALSE to continue counting even after errors 
	 */
	public void setLifeTimeIncludeErrorResponses(boolean include) {
		this.includeErrorResponses = include;
	}
	
	/**
	 * Starts counting this request's lifetime and returns the appropriate {@link Entry}
	 * that holds data for the given cache key, or null if none is found.
	 */
	@Override
	public Cache.Entry getCacheEntry() {
		VolleyLog.d(getClass().getSimpleName() + "()");
		
		// Counting starts whenever the queue asks for the cache entry; a second call restarts it.
		startCounting();
		
		return super.getCacheEntry();
	}

	/**
	 * Set a marker. Stops counting the lifetime and notifies the listener once the request is done.
	 *
	 * @param name Marker title
	 */
	@Override
	public void addMarker(String name) {
		// Marker names are matched by substring. "network-http-complete" always stops the clock,
		// "post-error" only when errors are included. The listener is notified on each matching
		// marker, so it can be called more than once for one request.
		if(name != null && 
				(name.contains("network-http-complete") || (includeErrorResponses && name.contains("post-error")))) {
			stopCounting();
			if(listener != null) {
				listener.onRequestFinished(this);
			}
			
		} else if(mBirthTime == 0) {
			// Only the first non-final marker sets mBirthTime; later markers leave it.
			mBirthTime = SystemClock.elapsedRealtime();
		}
		
		// Volley's own marker log still receives every name, including the final ones.
		super.addMarker(name);
	}
	
	/** 
	 * Call this method in order to start counting request lifetime from that point
	 */
	protected void startCounting() {
		lifetimeCounter = SystemClock.elapsedRealtime();
	}
	
	/**
	 * An auxiliary method used in {@link addMarker} to stop counting.<br/>
	 * After stopping the counter, lifetime of this request will not be changed upon multiple getLifeTime() requests.<br/>
	 * In case counting was never started, this method will simply return -1.
	 * @return time elapsed form {@link startCounting} till stopping OR -1 (if counting was never started).
	 */
	protected long stopCounting() {
		long lifetime = -1;
		
		// Once measured, the value is frozen and later calls return it. A measured 0 ms is not
		// above 0, so it is recomputed on the next call.
		if(requestLifetime > 0) {
			lifetime = requestLifetime;
			
		} else if(lifetimeCounter != -1) {
			if(includeTimeInQueue) {
				requestLifetime = SystemClock.elapsedRealtime() - mBirthTime;
				
			} else {
				// Example: counter started at 10000 and stopped at 10350 gives a lifetime of 350
				// ms.
				requestLifetime = SystemClock.elapsedRealtime() - lifetimeCounter;
			}
			
			lifetime = requestLifetime;
		}
		
		return lifetime;
	}
	
	/** Get this specific request's lifetime.
	 * The method returns NEGATIVE VALUE when the request is still alive.<br/>
	 * <br/>
	 * Use this in conjunction with {@link setLifeTimeIncludeTimeInQueue} 
	 * 		and {@link setLifeTimeIncludeErrorResponses} */
	public long getLifetime() {
		// Negative (-1) while alive; afterwards elapsed milliseconds as measured by stopCounting.
		return requestLifetime;
	}
	
	/** Set the listener that will notify once the request has done its job (either successfully or not) */
	public void setOnRequestFinishListener(OnRequestFinishedListener listener) {
		this.listener = listener;
	}

	
	
	/**
	 * Getting the request headers and appending those set by {@link addCrossAppHeader}.<br/>
	 * Cross-app headers replace request-specific headers of the same name.<br/>
	 * Values are copied to a new map before being returned.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		
		// Copy first, then overlay: a cross-app header replaces a request header of the same name,
		// and the original map is left untouched.
		Map<String, String> actualContentHeader = new HashMap<String, String>(super.getHeaders());	//request-specific headers
		synchronized (crossAppHeaders) {	//copying iterates the map, which the synchronized wrapper does not guard
			actualContentHeader.putAll(crossAppHeaders);
		}
		
		return actualContentHeader;
	}
	
	@Override
	public String getBodyContentType() {
	    // With type "application/json" and default encoding this yields "application/json;
	    // charset=UTF-8" under Volley's default params encoding. Without default encoding it
	    // yields "application/json;".
	    return 	crossAppContentType != null ? 
	    			crossAppContentType + ";" + (useDefaultParamEncoding ? (" charset=" + this.getParamsEncoding()) : "")
	    			: super.getBodyContentType();
	}
	
	
	/**
	 * Using this method let's you add a header to the set of default headers
	 * which will be used for ANY request made from ANY app, no matter what requestQueue is being used.<br/>
	 * <br/>
	 * Name-value pairings provided previously will be swapped with the new ones,
	 * or remain intact is both of the provided values are already set. 
	 * @param key	header-name
	 * @param value	header-value (can be null)
	 * @return true if value has been updated, false if new values were provided
	 */
    public static boolean addCrossAppHeader(String key, String value) {
		VolleyLog.d("added CrossAppHeader: " + key + ", " + value);
    	// True when a previous non-null value was replaced. False for a new key or one that held
    	// null.
    	return crossAppHeaders.put(key, value) != null;
    }
    
    public static void setCrossAppContentType(String type) {
    	// Keeps the current encoding flag rather than resetting it.
    	setCrossAppContentType(type, useDefaultParamEncoding);
    }
	
	public static void setCrossAppContentType(String type, boolean useDefaultParamEncoding) {
		VolleyLog.d("set crossAppContentType: " + type + ", defaultEncoding - " + useDefaultParamEncoding);
		MyRequest.useDefaultParamEncoding = useDefaultParamEncoding;
	    crossAppContentType = type;
	}
    
    public static boolean removeCrossAppHeader(String key) {
        // True only if the key held a non-null value.
        boolean valueWasset = crossAppHeaders.remove(key) != null;
		VolleyLog.d("removed CrossAppHeader: " + key);
        return valueWasset;
    }
    
    public static void removeCrossAppContentType() {
    	// Also resets the encoding flag, so a later one-argument set starts from default encoding.
    	useDefaultParamEncoding = true;
    	crossAppContentType = null;
		VolleyLog.d("removed crossAppContentType");
    }

    
    /**
     * ALWAYS meant for testing environments
     */
	public static void trustAllSSLCertificates() {
		try {
	        // Initialising with a null KeyStore yields the platform's default trust managers.
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        tmf.init((KeyStore) null);
	        TrustManager[] defaultTrustManagers = tmf.getTrustManagers();

	        SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, defaultTrustManagers, new SecureRandom());
	        // Applies to every HttpsURLConnection created afterwards in the process.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
	            @Override
	            public boolean verify(String arg0, SSLSession arg1) {
	                // Delegates to the verifier that was the default before this call.
	                return defaultVerifier.verify(arg0, arg1);
	            }
	        });
		} catch (Exception e) {
		    // Nothing to do? catch exception
		}
	}
	
}
