/*
 * Identifies a line of reference-search matches by its file and 1-based line number, which alone
 * decide order and equality, so lines sort under their file; the text is only kept for display.
 */
package com.welbenex.ecd.ui.text;

/**
 * A line (1-based lineNo) of a file that holds matches of the COBOL reference search.
 */
public class LineElement implements Comparable<LineElement>
{
	private final FileElement file;
	final int lineNo;
	private final String lineContents;

	public LineElement(FileElement file, int lineNo, String lineContents)
	{
		this.file = file;
		this.lineNo = lineNo;
		this.lineContents = lineContents;
	}

	public FileElement getFileElement()
	{
		return file;
	}

	public String getLineContents()
	{
		return lineContents;
	}

	public int compareTo(LineElement o)
	{
		int c = file.compareTo(o.file);
		return c != 0 ? c : Integer.compare(lineNo, o.lineNo);
	}

	/**
	 * The text takes no part, so two lines of one file and number are equal even when their
	 * contents differ.
	 */
	public boolean equals(Object o)
	{
		return o instanceof LineElement && compareTo((LineElement) o) == 0;
	}

	public int hashCode()
	{
		return file.hashCode() * 31 + lineNo;
	}
}
