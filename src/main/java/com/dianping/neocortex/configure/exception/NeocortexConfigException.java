/*
 * Unchecked exception carrying a message, a cause, or both; because it extends RuntimeException,
 * methods throwing it need no throws clause.
 */
package com.dianping.neocortex.configure.exception;

public class NeocortexConfigException extends RuntimeException {
	
	private static final long serialVersionUID = 2944549426237397509L;

	public NeocortexConfigException(String message) {
		super(message);
	}
	
	public NeocortexConfigException(Throwable source){
		super(source);
	}

	public NeocortexConfigException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
