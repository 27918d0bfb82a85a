/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.telvinex.android.myvolley.helper;

public class EmptyRegException extends Exception {

	private static final long serialVersionUID = 5812345919149009549L;
	
	public EmptyRegException(String error) {
		super(error);
	}
	
}
