/*
 * Names the project at the top of the reference search results; ProgramElement, FileElement and
 * LineElement compare it first when they sort.
 */
package com.welbenex.ecd.ui.text;

/**
 * The project level of the COBOL reference search results.
 */
public class ProjectElement implements Comparable<ProjectElement>
{
	private final String project;

	public ProjectElement(String project)
	{
		this.project = project;
	}

	public String getProject()
	{
		return project;
	}

	public int compareTo(ProjectElement o)
	{
		// Case-sensitive string order of the names.
		return project.compareTo(o.project);
	}

	public boolean equals(Object o)
	{
		return o instanceof ProjectElement && project.equals(((ProjectElement) o).project);
	}

	public int hashCode()
	{
		return project.hashCode();
	}
}
