package com.welbenex.ecd.ui.text;

import org.eclipse.search.ui.text.Match;

/**
 * One occurrence of the searched word: its line and its start and length within the line's text.
 */
public class CobolReferenceMatch extends Match
{
	/**
	 * An offset within the line's text, not the file, which is also given to Match as its offset.
	 */
	final int start;
	final int length;

	public CobolReferenceMatch(LineElement line, int start, int length)
	{
		super(line, start, length);
		this.start = start;
		this.length = length;
	}
}
