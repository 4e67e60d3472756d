package com.welbenex.ecd.ui.text;

/**
 * The program level of the COBOL reference search results: a program of a project, whose source
 * and copy files hold the matches.
 */
public class ProgramElement implements Comparable<ProgramElement>
{
	private final ProjectElement project;
	private final String program;

	public ProgramElement(ProjectElement project, String program)
	{
		this.project = project;
		this.program = program;
	}

	public ProjectElement getProject()
	{
		return project;
	}

	public String getProgram()
	{
		return program;
	}

	/**
	 * Sorting by project, then by program name, nests the results as project, program, file and
	 * line.
	 */
	public int compareTo(ProgramElement o)
	{
		int c = project.compareTo(o.project);
		return c != 0 ? c : program.compareTo(o.program);
	}

	public boolean equals(Object o)
	{
		return o instanceof ProgramElement && compareTo((ProgramElement) o) == 0;
	}

	/**
	 * Uses the same fields as compareTo, so equal elements always hash alike.
	 */
	public int hashCode()
	{
		return project.hashCode() * 31 + program.hashCode();
	}
}
