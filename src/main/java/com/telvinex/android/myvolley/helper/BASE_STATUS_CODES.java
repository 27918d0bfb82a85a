/*
 * Status values exposing a string form and an integer id.
 */
package com.telvinex.android.myvolley.helper;

public interface BASE_STATUS_CODES {
	public String toString();
	public int getStatusId();
}
