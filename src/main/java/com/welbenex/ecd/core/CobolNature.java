package com.welbenex.ecd.core;

import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The COBOL project nature (id com.welbenex.ecd.core.cobolnature) that the project wizard adds
 * and that the handlers, testers and launch shortcut check. Adding it puts the COBOL builder ahead
 * of the project's other builders (the COBOL sources compile to the Java that the Java builder
 * then builds); removing it takes the builder out again.
 */
public class CobolNature implements IProjectNature
{
	public static final String NATURE_ID = CobolCore.NATURE_ID;

	private IProject project;

	public void configure() throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add(0,
		// ...) on it would throw.
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
		// Returning early when the builder is already listed keeps configure() from adding it a
		// second time.
		for (ICommand c : commands)
		{
			if (CobolBuilder.BUILDER_ID.equals(c.getBuilderName()))
				return;
		}
		ICommand command = desc.newCommand();
		command.setBuilderName(CobolBuilder.BUILDER_ID);
		// Index 0 makes this builder run before every other builder in the build spec.
		commands.add(0, command);
		desc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
		// Removes every entry with the builder id, and writes the description back only if one was
		// found.
		if (commands.removeIf(c -> CobolBuilder.BUILDER_ID.equals(c.getBuilderName())))
		{
			desc.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
			project.setDescription(desc, null);
		}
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
