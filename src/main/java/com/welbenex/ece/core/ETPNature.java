package com.welbenex.ece.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The ETP project nature (id com.welbenex.ece.core.etpnature) that the ETP project wizard adds and
 * that the deploy settings editor and the project selection check. It adds no builder.
 */
public class ETPNature implements IProjectNature
{
	private IProject project;

	/**
	 * Both lifecycle methods are empty, so adding or removing the nature changes only the
	 * project's nature list.
	 */
	public void configure()
	{
	}

	public void deconfigure()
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
