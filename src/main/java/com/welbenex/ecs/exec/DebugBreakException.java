package com.welbenex.ecs.exec;

/**
 * Thrown when a debugger breakpoint is tripped.
 */
public class DebugBreakException extends RuntimeException {
	/**
	 * A fixed serial version keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = 4777311457679267280L;
}
