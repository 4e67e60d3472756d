package com.welbenex.ecd.internal.ui.coboleditor;

/**
 * A COBOL source viewer whose sequence area can be renumbered.
 */
public interface IRenumberTarget
{
	/** False for read-only text and for free format, which has no sequence area. */
	boolean canPerformRenumber();

	/**
	 * Reports edit state only; canPerformRenumber also covers source format, so callers should
	 * check that before renumbering.
	 */
	boolean isEditable();

	/**
	 * Writes the numbers first, first + increment, ... into the sequence area of the lines
	 * fromLine to toLine (0-based, inclusive); returns the number of lines written.
	 */
	int renumber(int first, int increment, int fromLine, int toLine);
}
