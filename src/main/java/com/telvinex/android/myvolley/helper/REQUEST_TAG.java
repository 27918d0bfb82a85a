package com.telvinex.android.myvolley.helper;

/**
 * INTERFACE <code>REQUEST_TAG</code> is a Tag Object to be attached to a {@link Request} object and 
 * used for grouping sibling requests in the {@link RequestQueue}.<br/> 
 */
public interface REQUEST_TAG {
	/**
	 * cancelThreads matches tags by prefix of this string, so it must be stable for a given tag.
	 */
	public String toString();	//abstract
}
