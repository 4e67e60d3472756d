package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The COBOL compiler options of a project and its files, kept as persistent properties
 * "compiler_options.&lt;category&gt;.&lt;option&gt;.value" (plus "compiler_options.additional" for
 * free text). A file whose "compiler_options.use_global" is "false" is compiled with its own options
 * instead of the project's. Each option is given to the compiler as "-category:option value"
 * ("-category:option" alone for the value "true").
 */
public class CompilerOptions extends ResourceOptions
{
	/**
	 * One shared instance, used through getDefault.
	 */
	private static final CompilerOptions DEFAULT = new CompilerOptions();

	private static final String[] CATEGORIES = { "source", "out", "err" };	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/**
	 * Rows line up with CATEGORIES by index. A new category needs its row at the same position, or
	 * getOptions returns another category's options.
	 */
	private static final String[][] OPTIONS = {
		{ "copypath" },	//$NON-NLS-1$
		{ "java", "dir", "omapdir", "ecoboldir" },	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		{ "max" } };	//$NON-NLS-1$

	public static CompilerOptions getDefault()
	{
		return DEFAULT;
	}

	/** The prefix of the persistent property names of these options. */
	public String getResourceOptionType()
	{
		return "compiler_options";	//$NON-NLS-1$
	}

	public String[] getCategories()
	{
		// A copy, so callers cannot change the shared array.
		return CATEGORIES.clone();
	}

	/** The options of the category, or none for an unknown category. */
	public String[] getOptions(String category)
	{
		for (int i = 0; i < CATEGORIES.length; i++)
		{
			if (CATEGORIES[i].equals(category))
				return OPTIONS[i].clone();
		}
		return new String[0];
	}

	/**
	 * The option string the compiler gets for the resource of the project: the file's own options
	 * when it does not use the project's ("use_global" false), else the project's.
	 */
	public String getParameters(IProject project, IResource resource)
	{
		// A null resource, or the project itself, always reads the project's properties.
		IResource from = project;
		if (resource != null && resource != project
				&& "false".equalsIgnoreCase(getPersistentProperty(resource, getResourceOptionType() + ".use_global")))	//$NON-NLS-1$ //$NON-NLS-2$
			from = resource;
		StringBuilder sb = new StringBuilder();
		for (String category : CATEGORIES)
		{
			for (String option : getOptions(category))
			{
				String value = getPersistentProperty(from, getResourceOptionType() + "." + category + "." + option + ".value");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Missing, blank and "false" values are left out altogether. No "-category:option
				// false" is ever produced.
				if (value == null || value.trim().length() == 0 || "false".equalsIgnoreCase(value.trim()))	//$NON-NLS-1$
					continue;
				// For example, source.copypath = "lib" gives " -source:copypath lib", and out.java
				// = "true" gives " -out:java".
				sb.append(" -").append(category).append(':').append(option);	//$NON-NLS-1$
				if (!"true".equalsIgnoreCase(value.trim()))	//$NON-NLS-1$
					sb.append(' ').append(value.trim());
			}
		}
		String additional = getPersistentProperty(from, getResourceOptionType() + ".additional");	//$NON-NLS-1$
		if (additional != null && additional.trim().length() > 0)
			sb.append(' ').append(additional.trim());
		// The trim removes the leading space of the first option. With nothing set, the result is
		// "".
		return sb.toString().trim();
	}
}
