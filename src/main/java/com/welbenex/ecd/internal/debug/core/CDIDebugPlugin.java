package com.welbenex.ecd.internal.debug.core;

import org.eclipse.core.runtime.Plugin;

/**
 * The plugin activator for the COBOL debug model (bundle com.welbenex.ecd.debug.core).
 */
public class CDIDebugPlugin extends Plugin
{
	/**
	 * The bundle id, also used as the prefix of the breakpoint marker attributes and as the debug
	 * model id.
	 */
	public static final String PLUGIN_ID = "com.welbenex.ecd.debug.core";	//$NON-NLS-1$

	private static CDIDebugPlugin plugin;

	public CDIDebugPlugin()
	{
		// The platform creates the activator; until then getDefault returns null.
		plugin = this;
	}

	/**
	 * Returns the shared plugin instance.
	 */
	public static CDIDebugPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Returns the unique identifier of this plugin (the prefix of the breakpoint marker attributes
	 * and the debug model id).
	 */
	public static String getUniqueIdentifier()
	{
		return PLUGIN_ID;
	}
}
