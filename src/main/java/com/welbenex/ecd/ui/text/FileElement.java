package com.welbenex.ecd.ui.text;

/**
 * The file level of the COBOL reference search results: a source or copy file (its path in the
 * file system) of a program.
 */
public class FileElement implements Comparable<FileElement>
{
	private final ProgramElement program;
	private final String filePath;

	public FileElement(ProgramElement program, String filePath)
	{
		this.program = program;
		this.filePath = filePath;
	}

	public ProgramElement getProgram()
	{
		return program;
	}

	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Sorts by program first, then by path, so all files of one program sort together under it.
	 */
	public int compareTo(FileElement o)
	{
		int c = program.compareTo(o.program);
		return c != 0 ? c : filePath.compareTo(o.filePath);
	}

	/**
	 * Equality follows compareTo, and hashCode uses the same two fields, so the three always
	 * agree.
	 */
	public boolean equals(Object o)
	{
		return o instanceof FileElement && compareTo((FileElement) o) == 0;
	}

	public int hashCode()
	{
		return program.hashCode() * 31 + filePath.hashCode();
	}
}
