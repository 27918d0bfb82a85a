/*
 * Unchecked exception for this package; its four constructors pass an optional detail message and
 * cause straight to RuntimeException and add no state of their own.
 */
package com.brilelio.audioic;

class AudioMessagerRunningException extends RuntimeException {
	private static final long serialVersionUID = -7356731940215333569L;

	public AudioMessagerRunningException(){}
	
	public AudioMessagerRunningException(String detailMessage){
		super(detailMessage);
	}
	
	public AudioMessagerRunningException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	
	public AudioMessagerRunningException(Throwable throwable){
		super(throwable);
	}
}
