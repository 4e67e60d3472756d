package com.welbenex.ecd.internal.ui;

import com.welbenex.ecd.ui.text.CobolTextTools;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Version;

/**
 * The plugin activator for the COBOL IDE UI (bundle com.welbenex.ecd.ui).
 */
public class CobolPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.welbenex.ecd.ui";	//$NON-NLS-1$

	/** Internal error message resource label */
	private final static String INTERNAL_ERROR = "CobolPlugin.internal_error";	//$NON-NLS-1$

	/** Internal error code for logging */
	public static final int STATUS_INTERNAL_ERROR = 1;

	private static CobolPlugin plugin;
	private ResourceBundle resourceBundle;
	private CobolTextTools textTools;

	/**
	 * Construct the plugin and establish the resource bundle.
	 */
	public CobolPlugin()
	{
		// The shared instance is set only when the framework constructs the plugin, so getDefault
		// returns null before that and most helpers here then throw a NullPointerException.
		plugin = this;
		try
		{
			resourceBundle = ResourceBundle.getBundle(PLUGIN_ID + ".CobolPluginResources");	//$NON-NLS-1$
		} catch (MissingResourceException x)
		{
			// A missing CobolPluginResources bundle is tolerated: every lookup then returns the
			// key itself.
			resourceBundle = null;
		}
	}

	/**
	 * Returns the shared plugin instance.
	 */
	public static CobolPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Returns the COBOL text settings (keyword classes, colours, formats) of the preference store.
	 */
	public synchronized CobolTextTools getCobolTextTools()
	{
		// Built once on first use from the preference store; the method is synchronized so
		// concurrent first callers share one instance.
		if (textTools == null)
			textTools = new CobolTextTools(getPreferenceStore());
		return textTools;
	}

	/**
	 * True when the word is a COBOL reserved word.
	 */
	public static boolean isReservedWord(String word)
	{
		return getDefault().getCobolTextTools().isReservedWord(word);
	}

	/**
	 * Returns the plugin's resource bundle.
	 */
	public ResourceBundle getResourceBundle()
	{
		return resourceBundle;
	}

	/**
	 * Returns the string from this plugin's resource bundle, or 'key' if not found.
	 */
	public static String getResourceString(String key)
	{
		ResourceBundle bundle = getDefault() == null ? null : getDefault().getResourceBundle();
		if (bundle == null)
			return key;
		try
		{
			return bundle.getString(key);
		} catch (MissingResourceException e)
		{
			return key;
		}
	}

	/**
	 * Return a formatted resource string using java.text.MessageFormat ({0} is the argument).
	 */
	public static String getFormattedResourceString(String aKey, Object arguments)
	{
		// The single object fills {0}; a missing key makes the key itself the pattern.
		return MessageFormat.format(getResourceString(aKey), new Object[] { arguments });
	}

	/**
	 * Return the active page of the active workbench window.
	 */
	public static IWorkbenchPage getActivePage()
	{
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	/**
	 * @return the active workbench window
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		// The workbench answers null outside the UI thread, and getActivePage passes that on as
		// null.
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Returns the version of this plugin's bundle as "major.minor.micro" (callers compare it as a
	 * String, "0.0.0" when the bundle carries no version).
	 */
	public static String getVersion()
	{
		Version v = getDefault().getBundle().getVersion();
		// The qualifier is left out, e.g. 1.2.3.v1 gives "1.2.3".
		return v.getMajor() + "." + v.getMinor() + "." + v.getMicro();	//$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the symbolic name of this plugin's bundle.
	 */
	public static String getPluginId()
	{
		return getDefault().getBundle().getSymbolicName();
	}

	/**
	 * Log status to the plugin's log.
	 */
	public static void log(IStatus status)
	{
		getDefault().getLog().log(status);
	}

	/**
	 * Logs the throwable as an internal error.
	 */
	public static void log(Throwable throwable)
	{
		// The message text comes from the bundle key, so without the bundle the log shows the key
		// itself.
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, getResourceString(INTERNAL_ERROR), throwable));
	}

	/**
	 * Logs the message as an internal error.
	 */
	public static void log(String message)
	{
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, message, null));
	}
}
