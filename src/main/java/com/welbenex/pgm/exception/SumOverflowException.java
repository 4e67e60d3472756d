package com.welbenex.pgm.exception;

/**
 * A SUM field of the sort does not hold the total of its records.
 */
public class SumOverflowException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed to Exception unchanged and no cause is attached.
	 */
	public SumOverflowException(String message) {
		super(message);
	}
}
