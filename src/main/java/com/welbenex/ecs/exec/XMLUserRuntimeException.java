package com.welbenex.ecs.exec;

/**
 * XMLUserRuntimeException is a RuntimeException used at runtime for
 * user runtime exceptions. It carries no stack trace.
 */

public class XMLUserRuntimeException extends RuntimeException {
	  
	private static final long serialVersionUID = 6418218208927785263L;
	
	/**
	 * Creates a new XMLUserRuntimeException with no detail message.
	 */
	public XMLUserRuntimeException() {
		// Stack trace is cleared here as well as being skipped by fillInStackTrace.
		super();
		// Disable stack trace
		this.setStackTrace(new StackTraceElement[]{});
	} 
	
	/**
	 * Creates a new XMLUserRuntimeException with the specified detail string.
	 */
	public XMLUserRuntimeException(String s) {
		super(s);
		// Disable stack trace
		this.setStackTrace(new StackTraceElement[]{});

	}
	
	/**
	 * Overrides the default fillInStackTrace to do nothing, so no stack trace
	 * is recorded when an instance is constructed.
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		// Skips capturing the stack, which makes construction cheaper; the trace stays empty.
		return this;
	}
	
}
