/*
 * Named HTTP status codes; MyRequest treats any status other than STATUS_CODE_OK as failure.
 */
package com.telvinex.android.myvolley.helper;

public class HttpStatusCodes {

	public static final int 
		STATUS_CODE_OK = 200,
		STATUS_CODE_UNAUTHORIZED = 401,
		STATUS_CODE_REQUEST_TIMEOUT = 408,
		STATUS_CODE_GONE = 410,
		STATUS_CODE_CONFLICT = 409,
		STATUS_CODE_INTERNAL_ERROR = 500;

}
