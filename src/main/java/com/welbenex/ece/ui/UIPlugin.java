package com.welbenex.ece.ui;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin activator for the ETP UI.
 * 
 */
public class UIPlugin extends AbstractUIPlugin
{
	public static final String PROPERTY_DEFINITIONS_FOLDER = "property_definitions";
	public static final String PLUGIN_ID = "com.welbenex.ece.ui";
	private static final String PAGE_ID = "UIPlugin";
	
	/** Internal error message resource label */
	private final static String INTERNAL_ERROR = PAGE_ID + ".internal_error";	//$NON-NLS-1$

	/** Internal error code for logging */
	public static final int STATUS_INTERNAL_ERROR = 1;

	private static UIPlugin plugin;
	private ResourceBundle resourceBundle;

	/**
	 * Construct the plugin and establish the resource bundle.
	 */
	public UIPlugin() 
	{
		// The static instance is set here, so getDefault and all static helpers depend on this
		// constructor having run.
		plugin = this;
		try 
		{
			// A missing bundle leaves resourceBundle null instead of failing plugin construction.
			resourceBundle = ResourceBundle.getBundle(PLUGIN_ID+".UIPluginResources");
		} catch( MissingResourceException x ) 
		{
			resourceBundle = null;
		}
	}

	/**
	 * Returns the shared plugin instance.
	 * @return UIPlugin
	 */
	public static UIPlugin getDefault() 
	{
		return plugin;
	}

	/**
	 * Returns the workspace.
	 * @return IWorkspace
	 */
	public static IWorkspace getWorkspace() 
	{
		return ResourcesPlugin.getWorkspace();
	}

	/**
	 * Return a formatted resource string using java.text.MessageFormat.
	 * @param aKey
	 * @param arguments
	 * @return String
	 */
	public static String getFormattedResourceString(String aKey,Object arguments) 
	{
		String formatedString = null;
		String resourceString = getResourceString(aKey);
		// The arguments object is wrapped as one element, so only the {0} placeholder is filled.
		formatedString = MessageFormat.format(resourceString,new Object[]{arguments});
		return formatedString;
	}

	/**
	 * Returns the string from this plugin's resource bundle, or 'key' if not found. 
	 * @param key
	 * @return String
	 */
	public static String getResourceString(String key) 
	{
		// The bundle may be null if it failed to load, and then getString throws
		// NullPointerException, not MissingResourceException.
		ResourceBundle bundle = UIPlugin.getDefault().getResourceBundle();
		try 
		{
			return bundle.getString(key);
		} catch (MissingResourceException e) 
		{
			// Returning the key makes a missing entry visible in the UI instead of failing.
			return key;
		}
	}

	/**
	 * Returns the plugin's resource bundle,
	 */
	public ResourceBundle getResourceBundle() 
	{
		return resourceBundle;
	}

	/**
	 * Return the active page to this current plugin.
	 */
	private IWorkbenchPage internalGetActivePage() 
	{
		IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		// With no active window this throws NullPointerException; callers such as the export
		// wizard catch exceptions around it.
		return window.getActivePage();
	}

	/**
	 * Return the active page to this current plugin.
	 * 
	 * @return IWorkbenchPage
	 */
	public static IWorkbenchPage getActivePage() 
	{
		return getDefault().internalGetActivePage();
	}

	/**
	 * Returns the shell of the active workbench window, or null if there is none.
	 * @return Shell
	 */
	public static Shell getActiveWorkbenchShell() 
	{
		try {
			return getActiveWorkbenchWindow().getShell();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindow
	 * @return IWorkbenchWindow
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow() 
	{
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Return all open dirty editors (of IEditorPart) of all pages across all workspace windows. No duplicate page editors!
	 * 
	 * @return <code>IEditorPart</code> array, or an empty array if no dirty editors loaded
	 */
	public static IEditorPart[] getDirtyEditors() 
	{
		// Inputs already seen are tracked so that an editor input open on several pages or windows
		// appears only once.
		Set inputs = new HashSet(7); // of IEditorInput
		List result = new ArrayList(0); // of IEditorPart

		IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) 
		{
			IWorkbenchWindow window = windows[i];
			IWorkbenchPage[] pages = window.getPages();

			for (int x = 0; x < pages.length; x++) 
			{
				IWorkbenchPage page = pages[x];
				IEditorPart[] editors = page.getDirtyEditors();

				for(int z = 0; z < editors.length; z++) 
				{
					IEditorPart ep = editors[z];
					IEditorInput input = ep.getEditorInput();

					// The first dirty editor found for an input is kept and later ones for the
					// same input are skipped.
					if (ep.isDirty() && !inputs.contains(input)) 
					{
						inputs.add(input);
						result.add(ep);
					}
				}
			}
		}

		return (IEditorPart[]) result.toArray(new IEditorPart[result.size()]);
	}


	/**
	 * Returns the symbolic name of this plugin's bundle.
	 * @return String
	 */
	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}
	
	/**
	 * Returns the directory of this eclipse plugin
	 * @return String or null
	 */
	public String getPluginDir() {
		try {
			// The bundle root is resolved and converted to a file URL, which can extract the
			// bundle to disk when it is packaged.
			URL url = FileLocator.resolve(getBundle().getEntry("/"));	//$NON-NLS-1$	
			File urlFile = new File(FileLocator.toFileURL(url).getFile());
			Path path = new Path(urlFile.getCanonicalPath());
			String rtnstr = path.toOSString();
			// A trailing separator is removed, so "/opt/plugin/" becomes "/opt/plugin" and callers
			// can append their own separator.
			if (rtnstr.endsWith(File.separator))
				rtnstr = rtnstr.substring(0,rtnstr.length()- File.separator.length()) ;
			return rtnstr;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * This method is called upon plug-in activation
	 * 
	 * @param context
	 */
	public final void start(BundleContext context) throws Exception 
	{
		super.start(context);
	}

	/**
	 * This method is called when the plug-in is stopped
	 * 
	 * @param context
	 */
	public final void stop(BundleContext context) throws Exception 
	{
		super.stop(context);
	}

	/**
	 * Log status to any error framework.
	 * @param status
	 */
	public static void log(IStatus status) 
	{
		getDefault().getLog().log(status);
	}

	/**
	 * Add the exception to the central log once, so that someone watching
	 * the log will catch this severe error, usually an coding error somewhere.
	 * 
	 * @param throwable
	 */
	public static void log(Throwable throwable) 
	{
		// Every throwable is logged as an ERROR with the internal error code and the localized
		// message, or its key if that message is missing.
		log(new Status(Status.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, getResourceString(INTERNAL_ERROR), throwable));
	}

	/**
	 * Logs the specified message assumming it a coding error problem.
	 * 
	 * @param message
	 */
	public static void log(String message) 
	{
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, message, null));
	}

}
