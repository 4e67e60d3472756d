package com.welbenex.term;

/**
 * Ends the reading of a form field. When a terminator key was pressed, getTerminatorPressed()
 * is true and getTerminator() gives the key; the form renderers throw it with both overridden.
 */
public class FieldException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * False here, so Form.readFields reads again instead of returning a terminator.
	 */
	public boolean getTerminatorPressed() {
		return false;
	}

	public Object getTerminator() {
		return null;
	}
}
