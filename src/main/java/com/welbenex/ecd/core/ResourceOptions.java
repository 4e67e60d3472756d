package com.welbenex.ecd.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The COBOL settings of a project or file, kept as Eclipse persistent resource properties
 * (the workspace's .projects/&lt;name&gt;/.indexes/properties.index) under the core plugin's
 * qualifier.
 */
public class ResourceOptions
{
	/** Qualifier of every property: the core bundle id */
	public static final String QUALIFIER = "com.welbenex.ecd.core";	//$NON-NLS-1$

	/**
	 * Returns the value of the property, or null when the resource has none or cannot be read.
	 */
	public static String getPersistentProperty(IResource resource, String key)
	{
		// Read failures end up here as a CoreException, so callers see them the same way as an
		// unset property.
		try
		{
			return resource.getPersistentProperty(new QualifiedName(QUALIFIER, key));
		} catch (CoreException e)
		{
			return null;
		}
	}

	/**
	 * Sets (or, with a null value, removes) the property of the resource.
	 */
	public static void setPersistentProperty(IResource resource, String key, String value) throws CoreException
	{
		resource.setPersistentProperty(new QualifiedName(QUALIFIER, key), value);
	}

	/**
	 * Returns the environment the IDE runs with as "name=value" entries, followed by the
	 * project's own additional entries (property "environment", one "name=value" a line),
	 * which a build or run of the project sees.
	 */
	public static String[] getEclipseEnv(IProject project)
	{
		List<String> env = new ArrayList<String>();
		// The IDE entries come first, in the map's own unsorted order.
		for (Map.Entry<String, String> e : System.getenv().entrySet())
			env.add(e.getKey() + "=" + e.getValue());	//$NON-NLS-1$
		// With a null project, only the IDE environment is returned.
		String own = project == null ? null : getPersistentProperty(project, "environment");	//$NON-NLS-1$
		if (own != null)
		{
			for (String line : own.split("\\r?\\n"))	//$NON-NLS-1$
			{
				// A line needs text before its first "=". For example, "PATH=/x" is kept, while
				// blank lines and "=x" are dropped.
				if (line.indexOf('=') > 0)
					env.add(line.trim());
			}
		}
		// Names are not deduplicated, so a project entry can repeat a name the IDE environment
		// already has.
		return env.toArray(new String[env.size()]);
	}
}
