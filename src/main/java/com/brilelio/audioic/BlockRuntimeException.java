/*
 * Unchecked exception type whose four constructors pass their arguments unchanged to the matching
 * RuntimeException constructors.
 */
package com.brilelio.audioic;

class BlockRuntimeException extends RuntimeException {
    
	private static final long serialVersionUID = -9055820735752358298L;

	public BlockRuntimeException() {
    	super();
    }

    public BlockRuntimeException(String detailMessage) {
    	super(detailMessage);
    }

	public BlockRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BlockRuntimeException(Throwable throwable) {
	    super(throwable);
	}
}
