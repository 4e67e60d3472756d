package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The COBOL project nature (id com.welbenex.ecd.core.cobolnature) that the project wizard adds
 * and that the handlers, testers and launch shortcut check. The project's builds run through its
 * Java nature, so adding or removing the nature changes no build command.
 */
public class CobolNature implements IProjectNature
{
	public static final String NATURE_ID = CobolCore.NATURE_ID;

	private IProject project;

	public void configure() throws CoreException
	{
	}

	public void deconfigure() throws CoreException
	{
	}

	public IProject getProject()
	{
		return project;
	}

	public void setProject(IProject project)
	{
		this.project = project;
	}
}
