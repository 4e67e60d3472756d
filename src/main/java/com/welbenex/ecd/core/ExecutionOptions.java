package com.welbenex.ecd.core;

/**
 * The options a COBOL program of a project runs with, kept as persistent properties
 * "execution_options.&lt;category&gt;.&lt;option&gt;.value" (plus "execution_options.additional");
 * the compiler stores the program's main class as "execution_options.main_prg".
 */
public class ExecutionOptions extends ResourceOptions
{
	/**
	 * One shared instance, used through getDefault.
	 */
	private static final ExecutionOptions DEFAULT = new ExecutionOptions();

	private static final String[] CATEGORIES = { "run" };	//$NON-NLS-1$
	/**
	 * Options of the only category, "run". An unknown category yields none.
	 */
	private static final String[] RUN_OPTIONS = { "args", "vmargs" };	//$NON-NLS-1$ //$NON-NLS-2$

	public static ExecutionOptions getDefault()
	{
		return DEFAULT;
	}

	/** The prefix of the persistent property names of these options. */
	public String getResourceOptionType()
	{
		return "execution_options";	//$NON-NLS-1$
	}

	public String[] getCategories()
	{
		return CATEGORIES.clone();
	}

	/** The options of the category, or none for an unknown category. */
	public String[] getOptions(String category)
	{
		// Correct only while CATEGORIES has a single entry. A second category needs its own branch
		// here.
		return CATEGORIES[0].equals(category) ? RUN_OPTIONS.clone() : new String[0];
	}
}
