package com.welbenex.term;

/**
 * An input field of a form: text that can be edited, with its editing rules and error state.
 */
public interface Field extends Text {
	boolean isEditable();

	boolean isSecure();

	boolean isAuto();

	boolean isForceUpperCase();

	/** @return the characters accepted on input, or null for any */
	String getAllowChars();

	/** @return the editing mask shown and applied on input, or null */
	String getEditMask();

	boolean isError();

	void setError(boolean error);

	/** @return the message shown for a field in error, or null */
	String getErrorMessage();

	/** Stores the value read from the screen. */
	void setValue(String value);

	/** Marks the field as changed by the user. */
	void setDirty(boolean dirty);
}
