/*
 * Builds and parses the requests the app sends to a payment server over Volley. Most nested
 * request classes fill a form-parameter map in their constructor, merge the login and device
 * fields from UserParamObject.toMap, set a DefaultRetryPolicy and a TAGS value, and turn the reply
 * into a typed result in parseNetworkResponse. Form replies go through parseResponse, which
 * decodes the UTF-8 body from JSON and renames the server's keys to the names the request classes
 * read, such as status, list and summaryList. Those classes succeed on HTTP 200 with status 1;
 * other outcomes become a VolleyError, often after a null or false result is also handed to the
 * listener through NetworkUtilities.respondOnUiThread. Download requests skip parseResponse and
 * return the body bytes or a decoded Bitmap, and the three base addresses are resolved when the
 * class loads, so the gateway.url system property must be set before first use.
 */
package com.evnenix.ipaygold.fedex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.telvinex.android.myvolley.helper.HttpStatusCodes;
import com.telvinex.android.myvolley.helper.REQUEST_TAG;
import com.telvinex.android.myvolley.requests.MyRequest;
import com.telvinex.android.myvolley.responses.ProgressListener;
import com.evnenix.ipaygold.fedex.activities.MyApplication;
import com.evnenix.ipaygold.fedex.fragments.ReportViewPagerFragment;
import com.evnenix.ipaygold.fedex.listitems.AwbItem;
import com.evnenix.ipaygold.fedex.listitems.BaseItem;
import com.evnenix.ipaygold.fedex.listitems.CheckItem;
import com.evnenix.ipaygold.fedex.listitems.ClientItem;
import com.evnenix.ipaygold.fedex.listitems.DealReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.InvoiceReportTransactionItem;
import com.evnenix.ipaygold.fedex.listitems.ItemItem;
import com.evnenix.ipaygold.fedex.listitems.StatisticsItem;
import com.evnenix.ipaygold.fedex.listitems.SummaryItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionInfoItem;
import com.evnenix.ipaygold.fedex.listitems.TransactionItem;
import com.evnenix.ipaygold.fedex.readerutils.CardObject;
import com.evnenix.ipaygold.fedex.utils.JsonUtils;
import com.evnenix.ipaygold.fedex.utils.Logger;
import com.evnenix.ipaygold.fedex.utils.LoginUtils;
import com.evnenix.ipaygold.fedex.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the gateway addresses, the retry settings and the shared reply parser used by the nested
 * request classes; every member is static.
 */
public class MyVolleyRequests {
	/**
	 * Target of every form-post request in this class except the invoice download and the
	 * signature upload.
	 */
	private static final String BASE_URL = 
			gatewayUrl("https://api.gateway.example/cgi-bin/gateway/payservice.pl");
	/**
	 * DownloadInvoicePdfRequest appends the remote path to this prefix as is, with no separator
	 * added, so the path's own form decides the final address.
	 */
	private static final String BASE_INVOICE_URL = 
			gatewayUrl("https://docs.gateway.example/outpdf/");
	/**
	 * Used only by SendSignatureRequest, which uploads the signature image as a file through
	 * UploadFileRequest rather than as a plain form post.
	 */
	private static final String BASE_DUP_URL = 
		gatewayUrl("https://docs.gateway.example/cgi-bin/gateway/dup.pl");

	/** The system property "gateway.url" (scheme and host), when set, replaces those of a gateway address. */
	public static String gatewayUrl(String url) {
		String base = System.getProperty("gateway.url");
		// The pattern matches only the leading scheme and host, up to the first slash after them,
		// so the path of the address is kept. The property value is used as a regex replacement
		// string, so a dollar sign or backslash in it is read as a group reference or an escape.
		return base == null ? url : url.replaceFirst("^[a-z]+://[^/]+", base);
	}
	
	/**
	 * These values feed Volley's DefaultRetryPolicy, which after each timeout grows the
	 * per-attempt timeout by timeout × multiplier and allows maxRetries further attempts. With the
	 * defaults that gives a 15 s attempt, then one retry at 30 s: two attempts in all.
	 */
	public static final int DEFAULT_MAX_RETRIES = 1;
	public static final int DEFAULT_TIMEOUT_MS = 1000 * 15;	//15 sec
	public static final float DEFAULT_BACKOFF_MULT = 1f;
	/**
	 * With the 15 s default timeout, the medium settings give four attempts waiting 15, 45, 135
	 * and 405 s; with the 30 s medium timeout they wait 30, 90, 270 and 810 s.
	 */
	private static final int MEDIUM_MAX_RETRIES = 3;
	private static final int MEDIUM_CONNECTION_TIMEOUT_MS = 1000 * 30;	//30 sec
	private static final float MEDIUM_BACKOFF_MULT = 2f;
	/**
	 * The stubborn settings start at 60 s and grow fourfold per retry (60 + 60 × 3), so attempts
	 * wait 60, 240, 960 s and so on, over six attempts in all.
	 */
	private static final int STUBBORN_MAX_RETRIES = 5;
	private static final int STUBBORN_CONNECTION_TIMEOUT_MS = 1000 * 60; //60 sec
	private static final float STUBBORN_BACKOFF_MULT = 3f;
	
	/**
	 * Numeric status values that a reply carries in its Status field. The request classes that
	 * parse replies treat only DEFAULT_OK (1) as success. parseResponse sets DEFAULT_OK or
	 * DEFAULT_ERROR for bodies that are not JSON, and its UNKONWN_ERROR default stays only if the
	 * body cannot be decoded as UTF-8.
	 */
	public enum STATUS_CODES {
		HTTP_ERROR(-2), DEFAULT_OK(1), DEFAULT_ERROR(0), UNKONWN_ERROR(-1);
		private final int statusId;
		/**
		 * Reverse index from numeric id to constant, filled by the static block below. The ids are
		 * distinct, so no entry overwrites another.
		 */
		private static final Map<Integer, STATUS_CODES> intToTypeMap = new HashMap<Integer, MyVolleyRequests.STATUS_CODES>();
		static {
			for(STATUS_CODES type : STATUS_CODES.values())
				intToTypeMap.put(type.getStatusId(), type);
		}
		
		private STATUS_CODES(int sid) {
			statusId = sid;
		}
		
		/**
		 * Returns the numeric id as text, for example "1" for DEFAULT_OK. parseResponse stores
		 * these strings, and the request classes turn them back into numbers with Integer.valueOf.
		 */
		@Override
		public String toString() {
			return String.valueOf(statusId);
		}

		public int getStatusId() {
			return statusId;
		}
		
		/**
		 * Returns null for text that is not an integer, which includes null, since Integer.valueOf
		 * throws NumberFormatException for it. It also returns null for an integer with no
		 * constant, such as "2". The text "-2" gives HTTP_ERROR.
		 */
		public static STATUS_CODES fromString(String status) {
			STATUS_CODES error = null;
			try {
				error = intToTypeMap.get(Integer.valueOf(status));
			} catch (NumberFormatException nfe) {
				error = null;
			}
			return error;
		}
	}

	/**
	 * Tags are attached with setTag, and Volley's RequestQueue.cancelAll(tag) cancels every queued
	 * request that carries the same tag. Each text is built from its group constant's toString.
	 * That text is already set because enum constants are constructed in declaration order, so
	 * GET_CLIENTS reads "Get: Clients" and POST_LOGIN reads "Reg Process: Login".
	 */
	public enum TAGS implements REQUEST_TAG {
		POST_REG("Reg Process"), POST_REG_DEVICE(": New Device"),
			POST_LOGIN(POST_REG + ": Login"), POST_LOGOUT(POST_REG + ": Logout"),
		
			POST_GET("Get"),
		GET_CLIENTS(POST_GET + ": Clients"), GET_TRANSACTIONS(POST_GET + ": Transactions"),
				GET_ITEMS(POST_GET + ": Items"),
				GET_STATISTICS(POST_GET + ": Statistics"), 
				GET_INVOICES(POST_GET + ": Invoices"), GET_INVOICE_PDF(POST_GET + ": Invoice PDF"),
				GET_SIGN_PIC(POST_GET + ": Sign Picture"),
				GET_DEAL_DETAILS_EXCEL(POST_GET + ": Deal Excel"),
				GET_CLIENT_INFO(POST_GET + ": Client Info"), GET_TRANS_INFO(POST_GET + ": Trans Info"),
			
			POST_ADD("Add"), ADD_ITEM(POST_ADD + ": BaseItem"), ADD_CLIENT(POST_ADD + ": Client"),
			
			DELETE("Delete"), DELETE_CLIENT(DELETE + ": Client"), DELETE_ITEM(DELETE + ": BaseItem"),
			
			TRANSACTION("Transaction"),	NEW_TRANSACTION(TRANSACTION + ": New Transaction"), 
				SEND_SIGNATURE(TRANSACTION + "Send Signature"),

		FEDEX_ACTION("Fedex"), FEDEX_LOGIN(FEDEX_ACTION + ": Login"), 
			FEDEX_SUM_TO_PAY(FEDEX_ACTION + ": SumToPay");
		
		private final String text;

		private TAGS(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}
	
	/**
	 * Login and device fields sent with most requests; toMap turns them into the form keys the
	 * server reads. Device model, OS release and app version are captured when the object is
	 * constructed, not when a request is sent.
	 */
	public static class UserParamObject {
		private String username;
		private String password;
		private boolean hashPass;
		private String terminalId;
		private String action;
		private String deviceId;
		private String model;	//more info for request
		private String osVer;
		private String appVer;
		
		public UserParamObject(String username, String password, 
				boolean hashPass, String terminalId, String action, String deviceId) {
			this.username = username;
			this.password = password;
			this.hashPass = hashPass;
			this.terminalId = terminalId;
			this.action = action;
			this.deviceId = deviceId;
			
			model = Utilities.getDeviceName();
			osVer = Build.VERSION.RELEASE;
			appVer = MyApplication.getAppVersion();
		}
		
		/**
		 * Built from the map LoginUtils produces, so any missing key becomes a null field. IS_HASH
		 * counts as true only when its text is "true" in any letter case, since Boolean.valueOf
		 * returns false for null and for any other text.
		 */
		public UserParamObject(Map<LoginUtils.LOGIN_PARAMETERS, String> map, String action) {
			this.username = map.get(LoginUtils.LOGIN_PARAMETERS.USERNAME);
			this.password = map.get(LoginUtils.LOGIN_PARAMETERS.PASSWORD);
			this.hashPass = Boolean.valueOf(map.get(LoginUtils.LOGIN_PARAMETERS.IS_HASH));
			this.terminalId = map.get(LoginUtils.LOGIN_PARAMETERS.TERMINAL_ID);
			this.action = action;
			this.deviceId = map.get(LoginUtils.LOGIN_PARAMETERS.DEVICE_ID);
			
			this.model = Utilities.getDeviceName();
			this.osVer = Build.VERSION.RELEASE;
			this.appVer = MyApplication.getAppVersion();
		}
		
		/**
		 * A new map is returned on each call, so request classes can add or remove keys without
		 * touching this object (DownloadReportExcelRequest renames two of them). isHash is sent as
		 * "1" or "0", the map always carries a constant flag set to "true", and null fields are
		 * put as null values.
		 */
		public Map<String, String> toMap() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("action", action);
			map.put("isHash", hashPass ?"1" :"0");
			map.put("Masof", terminalId);
			map.put("username", username);
			map.put("password", password);
			map.put("iphoneID", deviceId);
			map.put("model", model);
			map.put("osVer", osVer);
			map.put("appVer", appVer);
			map.put("FDX", "true");
			
			return map;
		}

		/**
		 * Mutates this object, so every later toMap call on the same instance sends the new
		 * action. DownloadReportExcelRequest sets it and leaves it in place afterwards.
		 */
		public void setAction(String action) {
			this.action = action;
		}
	}
	
	/************************************************************************************************/
	
	private static Map<String, Object> parseResponse(byte[] data) {
		// Turns a reply body into the map the request classes read. It decodes the bytes as UTF-8,
		// parses them with JsonUtils and then renames and converts the server's keys in place.
		// Status moves to status and stays a string, flag fields become Booleans, array or
		// grafArray become list, and listArray becomes summaryList. A body that is not JSON yields
		// only a status of 1 or 0.
		String jsonStr = null;
		Map<String, Object> ans = new HashMap<String, Object>();
		// These defaults are returned only if the UTF-8 decode throws. The JSON path and the
		// non-JSON path both replace ans with a new map.
		ans.put("status",  STATUS_CODES.UNKONWN_ERROR.toString());
		ans.put("msg", "Unkown Error");
		
		
		try {
			jsonStr = new String(data, "UTF-8");
		
			// the raw body may hold credentials (e.g. the hashed password), so only its size is logged
			Logger.log("MyVolleyRequests: parseResponse()", "received " + data.length + " bytes");
			
			try {
				// Values below are read with casts to String and List, so the fields cast there
				// must arrive as strings or lists. A value of another type raises a
				// ClassCastException, which every request class that calls this method catches.
				ans = (Map<String, Object>)JsonUtils.fromJsonString(jsonStr);
				
				// A reply with no Status key leaves status null. The request classes then pass
				// that null to Integer.valueOf, which throws NumberFormatException.
				ans.put("status", ans.remove("Status"));
				
				//ensure msg exists
				if(ans.get("msg") == null) {
					ans.put("msg", "");
				}
				
				String temp;
				
				temp = (String)ans.remove("ShowMsg");
				// Text that parses to 1 becomes true and any other integer becomes false. Text
				// that is not numeric throws NumberFormatException out of this method, because
				// only JSONException is caught at this level.
				if(temp != null)
					ans.put("ShowMsg", Integer.valueOf(temp) == 1 ?true :false);
				
				temp = (String)ans.remove("askForMoreData");
				if(temp != null)
					ans.put("askForMoreData", Integer.valueOf(temp) == 1 ?true :false);
				
				temp = (String)ans.remove("asm");
				// asm is kept as an Integer rather than turned into a flag.
				if(temp != null)
					ans.put("asm", Integer.valueOf(temp));
				
				// array and grafArray both end up under list. When a reply carries both, grafArray
				// wins because it is written second.
				List<Object> array = (List<Object>)ans.remove("array");
				if(array != null)
					ans.put("list", array);
				
				//graph list
				List<Object> grafArray = (List<Object>)ans.remove("grafArray");
				if(grafArray != null)
					ans.put("list", grafArray);
				
				//ShvaCode
				try {
					// ShvaCode is removed before it is parsed, so when it is missing,
					// Integer.valueOf(null) throws, the key is gone from the map and DoSign stays
					// as raw text. When ShvaCode parses but DoSign is missing, ShvaCode is stored
					// as an Integer and DoSign is removed. DoSign is true when its text parses to
					// 1.
					ans.put("ShvaCode", Integer.valueOf((String)ans.remove("ShvaCode")));
					ans.put("DoSign", Integer.valueOf((String)ans.remove("DoSign")) == 1 ? true : false);
				} catch(NumberFormatException nfe) {
					//don't always exist
				}
				
				List<Map<String, Object>> summary_list = (List<Map<String, Object>>)ans.remove("listArray");
				if(summary_list != null)
					ans.put("summaryList", summary_list);
				
				//items array
				List<Map<String, Object>> raw_items = (List<Map<String, Object>>)ans.remove("PARITarray");
				// Each item map is renamed in place: info becomes name, unitprice becomes price
				// and kamot becomes quantity, and all other keys pass through unchanged.
				// GetTransactionInfoRequest later wraps these maps as ItemItem objects.
				if(raw_items != null) {
					List<Map<String, Object>> items_list = new ArrayList<Map<String,Object>>();
					for(Map<String, Object> item :raw_items) {
						//convert key names to be compatible with our list item model
						item.put("name", item.remove("info"));
						item.put("price", item.remove("unitprice"));
						item.put("quantity", item.remove("kamot"));
						items_list.add(item);
					}
					ans.put("PARITarray", items_list);
				}
				
			} catch (JSONException e) {
				/**
				 * we might have gotten an html page instead of json
				 * check if it is a successful dup response, if not - might be an HTML 
				 * error page being returned as response
				 */
				ans = new HashMap<String, Object>();
				// This map has no msg key, so msg reads back as null for such replies. A body that
				// contains the fixed marker text, the same text as
				// SendSignatureRequest.SIGNATURE_APPROVAL_VALUE, gets status 1; any other body
				// that is not JSON gets status 0.
				if(jsonStr.contains("Acme Point Systems")) {
					ans.put("status", STATUS_CODES.DEFAULT_OK.toString());
				}
				else {
					ans.put("status", STATUS_CODES.DEFAULT_ERROR.toString());
				}
			}
			
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is kept only in theory, and
			// it returns the -1 defaults.
			e.printStackTrace();
		}

		return ans;
	}
	
	/************************************************************************************************/
	
	
	//////////////////POST REGISTRATION	//////////////////
	
	public static class RegisterNewDeviceRequest extends MyRequest<Map<String, String>> {
		/**
		 * Registers this device with the server (iCommand regNewDevice) and yields a map with the
		 * reply's SecurePass and MasofName values. It uses the stubborn retry policy and IMMEDIATE
		 * priority, the highest of Volley's priority levels, so the queue takes it ahead of
		 * requests with lower priority.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Map<String, String>> mListener;
		
		/**
		 * These keys name both the reply fields that are read and the entries of the result map.
		 * Either value is null when the reply lacks it.
		 */
		public static final String KEY_HASHED_PASSWORD = "SecurePass";
		public static final String KEY_TERMINAL_NAME = "MasofName";

		public RegisterNewDeviceRequest(UserParamObject userParams, 
				Response.Listener<Map<String, String>> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			// iCommand selects the server operation. toMap has no iCommand key, so merging its map
			// next keeps the command.
			mParams.put("iCommand", "regNewDevice");
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(STUBBORN_CONNECTION_TIMEOUT_MS, STUBBORN_MAX_RETRIES, STUBBORN_BACKOFF_MULT));
			
			setTag(TAGS.POST_REG_DEVICE);
		}
		
		@Override
		public String getBodyContentType() {
			// The form fields from getParams make up the body, and this content type tells the
			// server to read them as url-encoded fields.
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.IMMEDIATE;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		/**
		 * Runs on Volley's network thread and has three outcomes. A non-200 code becomes an error
		 * whose message is the code, such as "500". Status 1 becomes a success. Anything else
		 * becomes an error whose message is the server's msg, or the status text such as "0" when
		 * msg is empty.
		 */
		@Override
		protected Response<Map<String, String>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				String passHash = (String)responseMap.get(KEY_HASHED_PASSWORD);
				String terminalName = (String)responseMap.get(KEY_TERMINAL_NAME);
				
				Map<String, String> ans = new HashMap<String, String>();
				ans.put(KEY_HASHED_PASSWORD, passHash);
				ans.put(KEY_TERMINAL_NAME, terminalName);
				
				// Integer.valueOf returns an Integer, which is unboxed for the comparison with the
				// int id, so this compares numbers and not object identity.
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					
					return Response.success(ans, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				// On a 200 reply that is not a success, null is handed to the success listener
				// through NetworkUtilities.respondOnUiThread before the error response is
				// returned, so the listener must accept null.
				NetworkUtilities.respondOnUiThread(mListener, null);
				
				
			} catch (NullPointerException e) {
				// A NullPointerException or ClassCastException caused by a missing or wrongly
				// typed reply field ends here, and control falls through to the error response.
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Map<String, String> response) {
			// Volley calls this on the main thread with the value given to Response.success.
			mListener.onResponse(response);
		}
	}
	
	/**
	 * Logs an employee in with the EmployeeId and the user's login fields, and yields the reply's
	 * name field as a string, or null when the reply lacks it. It uses the default retry policy: a
	 * 15 s attempt, then one retry at 30 s.
	 */
	public static class FedexLoginRequest extends MyRequest<String> {
		private Map<String, String> mParams;
		private Response.Listener<String> mListener;

		public FedexLoginRequest(String employeeId, UserParamObject userParams, 
				Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "FDXlogin");
			mParams.put("EmployeeId", employeeId);
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
			
			setTag(TAGS.FEDEX_LOGIN);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.HIGH;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					// The name is read only when the status is 1; on failure no field beyond msg
					// and status is read.
					String terminalName = (String)responseMap.get("name");
					
					return Response.success(terminalName, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				// As in the other form requests, the listener receives null here and Volley then
				// receives the error response built below.
				NetworkUtilities.respondOnUiThread(mListener, null);
				
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(String response) {
			mListener.onResponse(response);
		}
	}
	
	///////////////////// ADD DATA ///////////////////////////////
	
	public static class AddNewItemRequest extends MyRequest<Boolean> {
		/**
		 * Adds a catalogue item (iCommand newParit) from an ItemItem's code, name and price, and
		 * yields true on success. A 200 reply whose status is not 1 also passes false to the
		 * success listener before the error is returned.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;

		public AddNewItemRequest(UserParamObject userParams, ItemItem newItem, 
				Response.Listener<Boolean> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "newParit");
			
			mParams.putAll(userParams.toMap());
			mParams.put("newid", newItem.getCode());
			mParams.put("newname", newItem.getName());
			// The price is sent as the text that Utilities.formatAmount produces from the item's
			// double value, not as the raw number.
			mParams.put("newprice", 
					Utilities.formatAmount(newItem.getPrice().doubleValue(), null, 2, 2));
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.ADD_ITEM);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.HIGH;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}
	}
	
	/**
	 * Adds a client (iCommand newClient) from ClientItem.getMap and yields true on success, with
	 * the same medium retries and HIGH priority as adding an item.
	 */
	public static class AddNewClientRequest extends MyRequest<Boolean> {
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;

		public AddNewClientRequest(UserParamObject userParams, ClientItem newClient, 
				Response.Listener<Boolean> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "newClient");
			
			mParams.putAll(userParams.toMap());
			// The client map is merged after the login fields, so any client key that matches a
			// toMap key replaces the login value.
			mParams.putAll(newClient.getMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.ADD_CLIENT);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.HIGH;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			// The error carries msg exactly as received, with no fallback to the status text.
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}
	}
	
	///////////////////// GET DATA ///////////////////////////////
	
	public static class GetTransactionsRequest extends MyRequest<List<BaseItem>> {
		/**
		 * Fetches recent transactions (iCommand getTrans) and yields one DealReportTransactionItem
		 * for each entry of the reply's list.
		 */
		private Map<String, String> mParams;
		private Response.Listener<List<BaseItem>> mListener;

		public GetTransactionsRequest(
				UserParamObject userParams, Response.Listener<List<BaseItem>> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getTrans");
			// ShowTrans is sent as "50". The list that comes back is used as it is, with no
			// further limit applied here.
			mParams.put("ShowTrans", String.valueOf(50));
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_TRANSACTIONS);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<List<BaseItem>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					List<BaseItem> transactionsList = new ArrayList<>();
					// list holds the reply's array, or its grafArray, after parseResponse. If
					// neither is present, the loop throws NullPointerException, which is caught
					// and turned into the error response.
					ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>)responseMap.get("list");
					for(Map<String, String> map : list) {
						DealReportTransactionItem listItem = new DealReportTransactionItem(map);
						transactionsList.add(listItem);
					}
					return Response.success(transactionsList, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(List<BaseItem> response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Makes the same exchange as GetTransactionsRequest with iCommand getInvoice, and turns each
	 * entry into an InvoiceReportTransactionItem.
	 */
	public static class GetInvoicesRequest extends MyRequest<List<BaseItem>> {
		private Map<String, String> mParams;
		private Response.Listener<List<BaseItem>> mListener;

		public GetInvoicesRequest(UserParamObject userParams, Response.Listener<List<BaseItem>> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getInvoice");
			mParams.put("ShowTrans", String.valueOf(50));
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_INVOICES);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<List<BaseItem>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					List<BaseItem> transactionsList = new ArrayList<>();
					// The cast is to ArrayList, so the list that JsonUtils builds must be an
					// ArrayList; any other list type raises a ClassCastException and the reply
					// goes down the error path.
					ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>)responseMap.get("list");
					for(Map<String, String> map : list) {
						InvoiceReportTransactionItem listItem = new InvoiceReportTransactionItem(map);
						transactionsList.add(listItem);
					}
					return Response.success(transactionsList, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(List<BaseItem> response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Fetches statistics (iCommand getStat, DaysToShow 6) and yields a map of two lists.
	 * StatisticsItem entries built from the reply's list go under KEY_STATISTIC_LIST, and
	 * SummaryItem entries built from listArray go under KEY_STATISTIC_SUMMARY_LIST.
	 */
	public static class GetStatisticsRequest extends MyRequest<Map<String, List<BaseItem>>> {
		private Map<String, String> mParams;
		private Response.Listener<Map<String, List<BaseItem>>> mListener;

		public static final String KEY_STATISTIC_LIST = "stat_list";
		public static final String KEY_STATISTIC_SUMMARY_LIST = "summary_list";
		
		public GetStatisticsRequest(UserParamObject userParams, Response.Listener<Map<String, List<BaseItem>>> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getStat");
			
			mParams.putAll(userParams.toMap());
			// DaysToShow is put after toMap, and no toMap key has that name, so the order of these
			// two steps does not matter.
			mParams.put("DaysToShow", String.valueOf(6));
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_STATISTICS);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.IMMEDIATE;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Map<String, List<BaseItem>>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					List<BaseItem> statsList = new ArrayList<>();
					List<BaseItem> summaryList = new ArrayList<>();
					List<Map<String, Object>> stats = (List<Map<String, Object>>)responseMap.get("list");
					// Both lists must be present. A missing one makes its loop throw
					// NullPointerException, which turns the whole reply into an error even when
					// the other list arrived.
					List<Map<String, Object>> summaries = (List<Map<String, Object>>)responseMap.get("summaryList");
					for(Map<String, Object> map : stats) {
						StatisticsItem listItem = new StatisticsItem(map);
						statsList.add(listItem);
					}
					for(Map<String, Object> map : summaries) {
						SummaryItem listItem = new SummaryItem(map);
						summaryList.add(listItem);
					}
					
					Map<String, List<BaseItem>> ans = new HashMap<String, List<BaseItem>>();
					ans.put(KEY_STATISTIC_LIST, statsList);
					ans.put(KEY_STATISTIC_SUMMARY_LIST, summaryList);
					return Response.success(ans, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Map<String, List<BaseItem>> response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Fetches the client list (iCommand getClients) and yields one ClientItem for each entry of
	 * list.
	 */
	public static class GetClientsRequest extends MyRequest<List<BaseItem>> {
		private Map<String, String> mParams;
		private Response.Listener<List<BaseItem>> mListener;

		public GetClientsRequest(UserParamObject userParams,
				Response.Listener<List<BaseItem>> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getClients");
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_CLIENTS);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<List<BaseItem>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					List<BaseItem> clients = new ArrayList<>();
					// Entries are read as Map<String, Object> here, to match ClientItem's
					// constructor, whereas transaction and item entries are read as String-valued
					// maps.
					ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>)responseMap.get("list");
					for(Map<String, Object> map : list) {
						ClientItem client = new ClientItem(map);
						clients.add(client);
					}
					return Response.success(clients, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(List<BaseItem> response) {
			mListener.onResponse(response);
		}
	}
	
	/**
	 * Fetches one client's details (iCommand getClientInfo) and builds a ClientItem from the
	 * top-level fields of the reply.
	 */
	public static class GetClientInfoRequest extends MyRequest<ClientItem> {
		private Map<String, String> mParams;
		/**
		 * Kept so that it can be put into the reply map as id before the ClientItem is built; this
		 * overwrites any id the reply holds.
		 */
		private String clientId;
		private Response.Listener<ClientItem> mListener;

		public GetClientInfoRequest(UserParamObject userParams, String clientId, 
				Response.Listener<ClientItem> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.clientId = clientId;
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getClientInfo");
			
			mParams.putAll(userParams.toMap());
			mParams.put("ClientId", clientId);
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_CLIENT_INFO);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<ClientItem> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					responseMap.put("id", clientId);
					// ClientItem reads street while the reply carries address, so the value is
					// moved. street becomes null when the reply has no address.
					responseMap.put("street", responseMap.remove("address"));
					ClientItem client = new ClientItem(responseMap);
					return Response.success(client, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(ClientItem response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Fetches one transaction's details (iCommand getTransInfo) and yields a TransactionInfoItem
	 * built from the whole reply map.
	 */
	public static class GetTransactionInfoRequest extends MyRequest<TransactionInfoItem> {
		private Map<String, String> mParams;
		private String transId;
		private Response.Listener<TransactionInfoItem> mListener;

		public GetTransactionInfoRequest(UserParamObject userParams, String transId, 
				Response.Listener<TransactionInfoItem> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.transId = transId;
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getTransInfo");
			
			mParams.putAll(userParams.toMap());
			mParams.put("TransId", transId);
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_TRANS_INFO);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<TransactionInfoItem> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					// parseResponse has already renamed the keys of the PARITarray maps to name,
					// price and quantity. Here those maps are replaced by ItemItem objects under
					// the same key, and id is set to the requested transId. A reply without
					// PARITarray ends in the error path through a NullPointerException.
					List<Map<String, String>> raw_items = (List<Map<String,String>>)responseMap.remove("PARITarray");
					
					List<BaseItem> 
							items_list = new ArrayList<>();
					for(Map<String, String> item :raw_items) {
						items_list.add(new ItemItem(item));
					}
					responseMap.put("PARITarray", items_list);
					responseMap.put("id", transId);
					
					TransactionInfoItem transInfo = new TransactionInfoItem(responseMap);
					return Response.success(transInfo, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(TransactionInfoItem response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Fetches the item catalogue (iCommand getParit) and yields one ItemItem for each entry of
	 * list. parseResponse does not rename keys inside list entries, unlike the entries of
	 * PARITarray.
	 */
	public static class GetItemsRequest extends MyRequest<List<BaseItem>> {
		private Map<String, String> mParams;
		private Response.Listener<List<BaseItem>> mListener;

		public GetItemsRequest(UserParamObject userParams, Response.Listener<List<BaseItem>> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "getParit");
			
			mParams.putAll(userParams.toMap());
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_ITEMS);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<List<BaseItem>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					List<BaseItem> items = new ArrayList<>();
					ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>)responseMap.get("list");
					for(Map<String, String> map : list) {
						ItemItem item = new ItemItem(map);
						items.add(item);
					}
					return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(List<BaseItem> response) {
			mListener.onResponse(response);
		}
	}
	
	////////////////////   DELETE ITEMS	///////////////////////////////
	
	public static class DeleteItemRequest extends MyRequest<Boolean> {
		/**
		 * Deletes an item by id (iCommand dellParit) at LOW priority, so queued requests of higher
		 * priority go first. It yields true on success and passes false to the listener on a 200
		 * reply whose status is not 1.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;

		public DeleteItemRequest(UserParamObject userParams, String itemId, 
				Response.Listener<Boolean> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "dellParit");
			
			mParams.putAll(userParams.toMap());
			mParams.put("id", itemId);
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.DELETE_ITEM);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.LOW;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}
	}
	
	/**
	 * Works like DeleteItemRequest, using iCommand dellClient and the client's id.
	 */
	public static class DeleteClientRequest extends MyRequest<Boolean> {
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;
		
		public DeleteClientRequest(UserParamObject userParams, String clientId,
				Response.Listener<Boolean> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "dellClient");
			
			mParams.putAll(userParams.toMap());
			mParams.put("id", clientId);
			
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.DELETE_CLIENT);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.LOW;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");

				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}
	}
	
	/////////////////////// DOWNLOADS /////////////////////////////
	
	public static class DownloadInvoicePdfRequest extends MyRequest<byte[]> {
		/**
		 * Fetches an invoice document from BASE_INVOICE_URL plus the remote path and yields the
		 * raw body bytes without parsing them. The parameter map stays empty, so no form fields
		 * are sent.
		 */
		private Map<String, String> mParams;
		private Response.Listener<byte[]> mListener;

		public DownloadInvoicePdfRequest(UserParamObject userParams, String invoiceRemotePath, 
				Response.Listener<byte[]> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, BASE_INVOICE_URL + invoiceRemotePath, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			
			// This is the medium policy on a 30 s timeout, giving attempts of 30, 90, 270 and 810
			// s.
			setRetryPolicy(new DefaultRetryPolicy(MEDIUM_CONNECTION_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_INVOICE_PDF);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				// Success needs only a 200 code and a non-null body; the content of the bytes is
				// passed on as received.
				if(data != null) {
					return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
				}
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			// When data is null, msg and status are both empty, so the error message is an empty
			// string.
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(byte[] response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Fetches the stored signature image for a transaction (iCommand viewSignPic) and decodes the
	 * body into a Bitmap.
	 */
	public static class GetSignPictureRequest extends MyRequest<Bitmap> {
		private Map<String, String> mParams;
		private Response.Listener<Bitmap> mListener;

		public GetSignPictureRequest(UserParamObject userParams, String transactionId, 
				Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "viewSignPic");
			
			mParams.putAll(userParams.toMap());
			mParams.put("TransId", transactionId);
			
			// A 60 s timeout with the medium retry count and multiplier gives attempts of 60, 180,
			// 540 and 1620 s.
			setRetryPolicy(new DefaultRetryPolicy(STUBBORN_CONNECTION_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_SIGN_PIC);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				if(data != null) {
					// BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so a
					// success can deliver a null Bitmap.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
				}
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Bitmap response) {
			mListener.onResponse(response);
		}
	}

	/**
	 * Requests a spreadsheet export for one report page and yields the body bytes. It changes both
	 * inputs: the UserParamObject keeps the action exportXLS, and for INVOICES and DEALS
	 * chosenDate ends on the day set as the month's last.
	 */
	public static class DownloadReportExcelRequest extends MyRequest<byte[]> {
		private Map<String, String> mParams;
		private Response.Listener<byte[]> mListener;

		public DownloadReportExcelRequest(UserParamObject userParams, Calendar chosenDate, 
				ReportViewPagerFragment.PAGE page, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			
			// The action must be set before toMap is called, because toMap reads the action at
			// call time.
			userParams.setAction("exportXLS");
			mParams.putAll(userParams.toMap());
			
			// The export reads the credentials as User and Pass, so the username and password keys
			// from toMap are moved. remove returns the value, which is then put under the new key.
			mParams.put("User",		mParams.remove("username"));
			mParams.put("Pass",		mParams.remove("password"));
			
			// INVOICES and DEALS send a whole-month range as eight-digit yyyyMMdd text: dateF is
			// day 1 and dateT is the day from Utilities.getLastDayOfMonth. STATISTICS sends a year
			// and a month instead, and any other page sends no range.
			switch (page) {
			case INVOICES:
				mParams.put("from", "Hesh");
				// Day 1 is set and formatted first; only then is the calendar moved to the last
				// day, so both ends of the range come from the same month.
				chosenDate.set(Calendar.DAY_OF_MONTH, 1);
				mParams.put("dateF", Utilities.formatDate(chosenDate.getTime(), "yyyyMMdd"));
				chosenDate.set(Calendar.DAY_OF_MONTH, 
						Utilities.getLastDayOfMonth(chosenDate));
				mParams.put("dateT", Utilities.formatDate(chosenDate.getTime(), "yyyyMMdd"));
				break;
			case DEALS:
				mParams.put("from", "UserPage");
				chosenDate.set(Calendar.DAY_OF_MONTH, 1);
				mParams.put("dateF", Utilities.formatDate(chosenDate.getTime(), "yyyyMMdd"));
				// Every DEALS request shows the computed last day as a toast.
				Logger.toast(MyApplication.getAppContext(), 
						Utilities.getLastDayOfMonth(chosenDate) + "");
				chosenDate.set(Calendar.DAY_OF_MONTH, 
						Utilities.getLastDayOfMonth(chosenDate));
				mParams.put("dateT", Utilities.formatDate(chosenDate.getTime(), "yyyyMMdd"));
				break;
			case STATISTICS:
				mParams.put("from", "Deposit");
				mParams.put("Y", String.valueOf(chosenDate.get(Calendar.YEAR)));
				// Calendar.MONTH is zero-based, so M is sent as 0 for the first month and 11 for
				// the twelfth.
				mParams.put("M", String.valueOf(chosenDate.get(Calendar.MONTH)));
				break;
				
			default:
				break;
			}
			
			setRetryPolicy(new DefaultRetryPolicy(MEDIUM_CONNECTION_TIMEOUT_MS, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			setTag(TAGS.GET_DEAL_DETAILS_EXCEL);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.NORMAL;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				if(data != null) {
					return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
				}
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(byte[] response) {
			mListener.onResponse(response);
		}
	}
	
	/////////////////// TRANSACTION //////////////////////////////////////
	
	public static class NewTransactionRequest extends MyRequest<Map<String, Object>> {
		/**
		 * Submits a payment (iCommand newTrans) built from a TransactionItem, adding fields for
		 * the CREDIT, CHECK and MULTICHECK types. It yields the parsed reply map with
		 * is_trans_complete added, at IMMEDIATE priority.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Map<String, Object>> mListener;
		private TransactionItem.TRANSACTION_TYPE tranType;
		
		public static final String KEY_SHVACODE = "ShvaCode";
		public static final String KEY_DOSIGN = "DoSign";
		public static final String MULTICHECK_DELIMETER = ",";
		public static final String KEY_USER_EMAIL = "UserEmail";
		
		/**
		 * This key is added by parseNetworkResponse to the reply map; its value is true when
		 * ShvaCode is 0.
		 */
		public static final String KEY_IS_TRANSACTION_COMPLETE = "is_trans_complete"; //not a server return value!
		
		/**
		 * These are reply keys that callers read from the result; parseResponse has already turned
		 * ShowMsg and askForMoreData into Booleans.
		 */
		public static final String KEY_IS_SHOW_MSG = "ShowMsg";
		
		public static final String KEY_IS_ASK_FOR_MORE_DATA = "askForMoreData";
		public static final String KEY_IS_ASK_FOR_MORE_DATA_FIELD_NAME = "askFieldName";
		public static final String KEY_IS_ASK_FOR_MORE_DATA_MSG = "askText";

		public NewTransactionRequest(UserParamObject userParams,
				TransactionItem transItem,
				Response.Listener<Map<String, Object>> listener,
				Response.ErrorListener errorListener) {

			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "newTrans");
			
			mParams.putAll(userParams.toMap());
			// Pritim is sent as "True" or "False" from isAutoItems, and heshDesc carries the text
			// from getFormattedItemList.
			mParams.put("Pritim", transItem.isAutoItems() ?"True" :"False");
			mParams.put("heshDesc", transItem.getFormattedItemList());
			
			mParams.put("TransType", transItem.getType().toString());
			mParams.put("Coin", transItem.getCoinServerCode());
			mParams.put("Info", transItem.getDealInfo());
			// Amount and TotalToAmount are sent as text from Utilities.formatAmount. For
			// MULTICHECK, Amount is replaced further down.
			mParams.put("Amount", 
					Utilities.formatAmount(transItem.getAmount(), null, 2, 2));
			mParams.put("TotalToAmount", 
					Utilities.formatAmount(transItem.getTotalToAmount(), null, 2, 2));
			
			mParams.put("UserId", transItem.getClient().getId());
			mParams.put("ClientName", transItem.getClient().getFirstName());
			mParams.put("ClientLName", transItem.getClient().getLastName());

			// ActivityType follows the application-wide handoff flag as it stands when the request
			// is constructed: "1" when the flag is set, "0" otherwise.
			mParams.put("ActivityType", MyApplication.isHandoff() ? "1" : "0");
			
			tranType = transItem.getType();
			// Each type adds its own fields, and any other type sends only the common fields set
			// above.
			switch (tranType) {
			case CREDIT:
				CardObject card = transItem.getCard();
				mParams.put("Tash", transItem.getInstallment() + "");
				// A magnetic card sends cc as an empty string in place of the card number.
				mParams.put("cc", card.isMagnetic() ?"" :card.getCardNumber());
				mParams.put("CC2", card.getCc2());
				mParams.put("AuthNum", transItem.getAuthNum());
				mParams.put("tokef", card.getExpiryDate());
				mParams.put("cvv", card.getCvv());
				mParams.put("J5", transItem.isJ5() ?"True" :"False");
				mParams.put("TashFirstPayment", transItem.getFirstPayment());
				mParams.put("tashType", transItem.getInstallmentType().toString());
				
				// These fields are copied last, so a missing-field key equal to one of the keys
				// above replaces that value.
				Map<String, String> missingFields = transItem.getExtraMissingFields();
				for (String key: missingFields.keySet()) {
					mParams.put(key, missingFields.get(key));
				}
				
				break;
			case CHECK:
				CheckItem check = transItem.getCheck();
				mParams.put("CheckNum", check.getCheckNumber());
				mParams.put("Bank", check.getBank());
				mParams.put("Snif", check.getBranchCode());
				mParams.put("PAN", check.getAccount());
				mParams.put("Date", check.getFormattedServerAPIDate());
				break;
			case MULTICHECK:
				List<CheckItem> checks = transItem.getChecks();
				StringBuilder checkNumber = new StringBuilder();
				StringBuilder bank = new StringBuilder();
				StringBuilder branchCode = new StringBuilder();
				StringBuilder account = new StringBuilder();
				StringBuilder validity = new StringBuilder();
				StringBuilder amount = new StringBuilder();
				
				// Builds six parallel comma-joined lists, one value per check, in list order. For
				// checks numbered 11 and 12, CheckNum becomes "11,12". The comma goes only between
				// entries, so there is no trailing comma, and an empty list sends empty strings.
				for (int i = 0; i < checks.size(); i++) {
					checkNumber.append(checks.get(i).getCheckNumber());
					bank.append(checks.get(i).getBank());
					branchCode.append(checks.get(i).getBranchCode());
					account.append(checks.get(i).getAccount());
					validity.append(checks.get(i).getFormattedServerAPIDate());
					amount.append(Utilities.parseThousandsNumberText(Utilities.formatAmount(
							checks.get(i).getAmount(), null, 2, 2)));
					
					//separate between items with delimiter
					if (i < checks.size() - 1) {
						checkNumber.append(MULTICHECK_DELIMETER);
						bank.append(MULTICHECK_DELIMETER);
						branchCode.append(MULTICHECK_DELIMETER);
						account.append(MULTICHECK_DELIMETER);
						validity.append(MULTICHECK_DELIMETER);
						amount.append(MULTICHECK_DELIMETER);
					}
				}
				// Replaces the single Amount set above with the joined per-check amounts.
				mParams.put("Amount", amount.toString());
				mParams.put("CheckNum", checkNumber.toString());
				mParams.put("Bank", bank.toString());
				mParams.put("Snif", branchCode.toString());
				mParams.put("PAN", account.toString());
				mParams.put("Date", validity.toString());
				
				break;

			default:
				break;
			}
			
			// A 60 s timeout with one retry at 120 s, and no further growth after that.
			setRetryPolicy(new DefaultRetryPolicy(STUBBORN_CONNECTION_TIMEOUT_MS, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT));
			
			setTag(TAGS.NEW_TRANSACTION);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.IMMEDIATE;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					
						
					// After parseResponse, ShvaCode is an Integer. If the reply lacks it, unboxing
					// null throws NullPointerException and the reply is reported as an error.
					int shvaCode = (Integer)responseMap.get("ShvaCode");
					if(shvaCode == 0) {	//means the operation was completed 
						responseMap.put(KEY_IS_TRANSACTION_COMPLETE, true);
					}
					else {
						responseMap.put(KEY_IS_TRANSACTION_COMPLETE, false);
					}
					
					return Response.success(responseMap, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
			} catch (NullPointerException n) {
				n.printStackTrace();
			} catch (ClassCastException c) {
				c.printStackTrace();
			}
			
			// msg is null for replies that are not JSON, because parseResponse gives them no msg
			// key; hence the null check before isEmpty.
			if(msg == null || msg.isEmpty()) {
				msg = status;
			}
			// Unlike the other request classes, this class hands the null result to the listener
			// on every path that reaches this line, including after a caught exception.
			NetworkUtilities.respondOnUiThread(mListener, null);
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Map<String, Object> response) {
			mListener.onResponse(response);
		}
	}
	
	/**
	 * Uploads a transaction's signature image to BASE_DUP_URL through UploadFileRequest, sending
	 * the login fields, TransId and Cell as form fields, and yields true on success. No retry
	 * policy or tag is set here.
	 */
	public static class SendSignatureRequest extends UploadFileRequest<Boolean> {
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;
		private Map<String, Bitmap> mImages;
		public static final String KEY_SIGNATURE_APPROVAL = "sig_approval";
		/**
		 * This is the same text that parseResponse looks for in a reply that is not JSON. Finding
		 * it turns such a reply into status 1, so a page containing it counts as a successful
		 * upload.
		 */
		public static final String SIGNATURE_APPROVAL_VALUE = "Acme Point Systems";
		
		public SendSignatureRequest(Context applicationContext,
				UserParamObject userParams, Bitmap signatureImage, String transactionId, String clientCell, 
				Response.Listener<Boolean> listener, 
				ProgressListener progressListener, 
				Response.ErrorListener errorListener) {
			super(applicationContext, BASE_DUP_URL, progressListener, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("device", "android");
			
			mParams.putAll(userParams.toMap());
			mParams.put("TransId", transactionId);
			mParams.put("Cell", clientCell);
			
			mImages = new HashMap<String, Bitmap>();
			
			// The single image is sent under this file name. getFiles returns null, so no other
			// files are sent with it.
			mImages.put("ipodfile.jpg", signatureImage);
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			// msg is null when the reply was not JSON, which includes the approval page, so it is
			// checked for null before isEmpty.
			if(msg == null || msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}

		@Override
		protected Map<String, String> getFiles() {
			return null;
		}

		@Override
		protected Map<String, Bitmap> getImages() {
			return mImages;
		}

	}
	
	
	//////////////////////  FEDEX-SPECIFIC  ////////////////////////////////
	
	public static class FedexSendSumToPay extends MyRequest<Map<String, Object>> {
		/**
		 * Sends an order number with its AWB ids (iCommand FDXSendSumToPay) and yields a map with
		 * the payable items, their total, the combined messages, the customer name and the order
		 * number.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Map<String, Object>> mListener;
		private String orderNum;
		public static final String KEY_ORDER_NUM = "orderNum";
		public static final String KEY_AWB_LIST = "list";
		public static final String KEY_AWB_MESSAGE = "message";
		public static final String KEY_AWB_SUM = "sum";

		public FedexSendSumToPay(boolean isHandoff, String orderNum, List<AwbItem> awbList, 
				UserParamObject userParams, Response.Listener<Map<String, Object>> listener, 
				Response.ErrorListener errorListener) {

			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			this.orderNum = orderNum;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "FDXSendSumToPay");
			
			mParams.put("ActivityType", isHandoff ?"1" :"0");
			mParams.put("OrderNo", orderNum);
			
			mParams.putAll(userParams.toMap());
			
			if(awbList != null) {
				for(int i=0; i<awbList.size(); i++) {
					// Each id goes under its own indexed key: AWBs0, AWBs1 and so on. A null or
					// empty list sends no id keys.
					mParams.put("AWBs" + i, awbList.get(i).getId());
				}
			}

			// A 15 s timeout with two retries and threefold growth gives attempts of 15, 60 and
			// 240 s.
			setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES *2, STUBBORN_BACKOFF_MULT));

			setTag(TAGS.FEDEX_SUM_TO_PAY);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.HIGH;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Map<String, Object>> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				// In this reply, status is a JSON boolean rather than numeric text, so it is
				// mapped to "1" or "0" to reuse the common check. A missing status unboxes null
				// and ends in the NullPointerException path.
				status	= (Boolean)responseMap.get("status") ?"1" :"0";
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					Map<String, Object> res = new HashMap<>();
					List<ItemItem> list = new ArrayList<>();
					StringBuilder msgBuilder = new StringBuilder();
					double sum = 0;
					
					// Customer becomes name in the result, and is null when the reply lacks it.
					res.put("name", responseMap.get("Customer"));
					
					//list and msg
					List<Map<String, Object>> awbs = (List<Map<String, Object>>) responseMap.get("AWBs");
					int i = 0;
					// An entry with CancelRequired true is left out of the list and the sum, but
					// its message is still added. The index i counts only kept entries, so item
					// ids run 0, 1, 2 without gaps.
					for(Map<String, Object> awb :awbs) {
						boolean isError = Boolean.valueOf(String.valueOf(awb.get("CancelRequired")));
						String awbNo	= String.valueOf(awb.get("AWBNo"));
						String awbMsg	= String.valueOf(awb.get("Message"));
						double awbSum	= Double.valueOf(String.valueOf(awb.get("SumToCollect")));
						
						if(!isError) {
							// An AWBNo of "0" means the entry has no number of its own, so the
							// item is named after the order instead.
							String itemName = awbNo.equals("0") ?orderNum :awbNo;
							ItemItem item = new ItemItem(String.valueOf(awbSum), itemName, String.valueOf(i), 
									null);
							item.setQuantity(1);
							list.add(item);
							// For two kept entries with SumToCollect 10.5 and 20, sum becomes
							// 30.5, and the items get ids "0" and "1" with prices "10.5" and
							// "20.0".
							sum += awbSum;
							i++;
						}
						
						// Messages are joined by newlines, and an entry with its own number is
						// headed by a colon line. For AWB 123 with message A followed by AWB 0
						// with message B, the text is ":123", newline, " * A", newline, " * B".
						if(awbMsg != null && !awbMsg.isEmpty()) {
							if(msgBuilder.length() > 0) {
								msgBuilder.append("\n");
							}
							if(!awbNo.equals("0")) {
								msgBuilder.append(":").append(awbNo).append("\n");
							}
							msgBuilder.append(" * ").append(awbMsg);
						}
					}
					// list holds ItemItem objects, message the joined text, sum a Double, and
					// orderNum the number this request was built with.
					res.put(KEY_AWB_LIST, 		list);
					res.put(KEY_AWB_MESSAGE, 	msgBuilder.toString());
					res.put(KEY_AWB_SUM, 		sum);
					
					res.put(KEY_ORDER_NUM, 		orderNum);
					
					return Response.success(res, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, null);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Map<String, Object> response) {
			mListener.onResponse(response);
		}
	}
	
	
	////////////////// OTHER SERVER COMMANDS /////////////////////////
	
	public static class SendInvoiceToEmailRequest extends MyRequest<Boolean> {
		/**
		 * Asks the server to email a transaction's invoice (iCommand sendEmail) and yields true on
		 * success.
		 */
		private Map<String, String> mParams;
		private Response.Listener<Boolean> mListener;

		public SendInvoiceToEmailRequest(UserParamObject userParams, String transactionId, String clientId,
				String clientEmail, 
				Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
			super(Method.POST, BASE_URL, errorListener);
			this.mListener = listener;
			mParams = new HashMap<String, String>();
			mParams.put("iCommand", "sendEmail");
			
			mParams.putAll(userParams.toMap());
			mParams.put("TransId", transactionId);
			// The address is lower-cased with Locale.US so that the result does not depend on the
			// case rules of the device locale.
			mParams.put("email", clientEmail.toLowerCase(Locale.US));
			
			// ClientId is sent only when an id is given; null, an empty string and "0" all leave
			// it out.
			if(clientId != null 
					&& !clientId.isEmpty()
					&& !clientId.equals("0")) {		//optional parameter
				mParams.put("ClientId"	, clientId);
			}
			
			
			// Half the stubborn timeout, 30 s, with the medium retries gives attempts of 30, 90,
			// 270 and 810 s.
			setRetryPolicy(new DefaultRetryPolicy(STUBBORN_CONNECTION_TIMEOUT_MS /2, MEDIUM_MAX_RETRIES, MEDIUM_BACKOFF_MULT));
			
			// This request shares the ADD_CLIENT tag, so cancelling requests by that tag also
			// cancels this one.
			setTag(TAGS.ADD_CLIENT);
		}
		
		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded;";
		}
		
		@Override
		public Priority getPriority() {
			return Request.Priority.HIGH;
		}
		
		@Override
		public Map<String, String> getParams() {
			return mParams;
		}
		
		@Override
		protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			String msg = "";
			String status = "";
			
			try {
				if(response.statusCode != HttpStatusCodes.STATUS_CODE_OK) {	//TODO */<500!=error???
					msg += response.statusCode;
					return Response.error(new VolleyError(msg));
				}
				
				Map<String, Object> responseMap = parseResponse(data);
				
				msg		= (String)responseMap.get("msg");
				status	= (String)responseMap.get("status");
				
				if(Integer.valueOf(status) == STATUS_CODES.DEFAULT_OK.getStatusId()) {
					return Response.success(true, HttpHeaderParser.parseCacheHeaders(response));
				} 
				
				NetworkUtilities.respondOnUiThread(mListener, false);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
			if(msg.isEmpty()) {
				msg = status;
			}
			
			return Response.error(new VolleyError(msg));
		}
		
		@Override
		protected void deliverResponse(Boolean response) {
			mListener.onResponse(response);
		}
	}
}
