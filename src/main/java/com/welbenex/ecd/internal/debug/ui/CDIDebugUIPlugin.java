package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The plugin activator for the COBOL debug UI (bundle com.welbenex.ecd.debug.ui).
 */
public class CDIDebugUIPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.welbenex.ecd.debug.ui";	//$NON-NLS-1$

	/** Internal error code for logging */
	public static final int INTERNAL_ERROR = 150;

	private static CDIDebugUIPlugin plugin;

	public CDIDebugUIPlugin()
	{
		// The framework creates the activator, and this constructor publishes it; getDefault
		// returns null until then.
		plugin = this;
	}

	/**
	 * Returns the shared plugin instance.
	 */
	public static CDIDebugUIPlugin getDefault()
	{
		return plugin;
	}

	public static String getUniqueIdentifier()
	{
		return PLUGIN_ID;
	}

	/**
	 * Logs the status to the plugin's log.
	 */
	public static void log(IStatus status)
	{
		// Relies on the activator having been constructed, or getDefault() is null here.
		getDefault().getLog().log(status);
	}

	/**
	 * Logs the throwable as an internal error.
	 */
	public static void log(Throwable e)
	{
		log(new Status(IStatus.ERROR, getUniqueIdentifier(), INTERNAL_ERROR, "Internal error logged from CDI Debug UI: ", e));	//$NON-NLS-1$
	}

	/**
	 * Shows the status in an error dialog on the active workbench shell and logs it.
	 */
	public static void errorDialog(String message, IStatus status)
	{
		// Logging comes first, so the status is recorded even when no dialog can be shown.
		log(status);
		Shell shell = getActiveWorkbenchShell();
		// Without an active workbench window the status is only logged.
		if (shell != null)
			ErrorDialog.openError(shell, "Error", message, status);	//$NON-NLS-1$
	}

	/**
	 * Returns the shell of the active workbench window, or null if there is none.
	 */
	public static Shell getActiveWorkbenchShell()
	{
		IWorkbenchWindow window = getDefault().getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}
}
