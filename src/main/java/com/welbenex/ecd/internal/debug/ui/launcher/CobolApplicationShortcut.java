/*
 * Implements the run/debug launch shortcut for COBOL applications. Both launch entry points pass
 * resources to searchAndLaunch. That method collects candidates: COBOL files for which CobolCore
 * reports a main type, and Java files with a main method. It searches a project's COBOL source
 * folder, a whole container, or single files. With no candidates an error dialog appears, with
 * several the user picks one, and a single candidate is used directly. launch then looks for a
 * configuration of the COBOL launch type whose main type and project name match. It creates one if
 * none exists and asks the user if several match; a cancelled dialog ends the launch with nothing
 * started.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/*
 * Lauches a cobol application in a workspace.
 * 
 */
public class CobolApplicationShortcut implements ILaunchShortcut{
  
	/**
	 * Stored as the source locator of every configuration built by createConfiguration.
	 */
	public static final String CobolSrcLocator_ID = "com.welbenex.ecd.debug.ui.cobolsrclookupdirector";
	
   private static final String PGM = "CobolApplicationShortcut";
   /**
    * Message keys below are this prefix plus a suffix; for example, LAUNCH_FAILED_TITLE is
    * "CobolApplicationShortcut.launch_failed.title", looked up in LauncherMessages.
    */
   private static final String PREFIX = PGM;	
	
	private static final String LAUNCH_FAILED_TITLE = PREFIX+".launch_failed.title";
	private static final String LAUNCH_FAILED_NO_MAIN_TYPE_FOUND = PREFIX+".launch_failed.no_main_type_found";

	private static final String CHOOSE_COBOL_FILE_TITLE = PREFIX+".choose_cobol_file.title";
	private static final String CHOOSE_COBOL_FILE_TO_DEBUG = PREFIX+".choose_cobol_file_to_debug";
	private static final String CHOOSE_COBOL_FILE_TO_RUN = PREFIX+".choose_cobol_file_to_run";
	
	private static final String CHOOSE_LAUNCH_CFG_TITLE = PREFIX+".choose_launch_config.title";
	private static final String CHOOSE_LAUNCH_CFG_TO_DEBUG = PREFIX+".choose_launch_config_to_debug";
	private static final String CHOOSE_LAUNCH_CFG_TO_RUN = PREFIX+".choose_launch_config_to_run";
   
	/*
	 *  Does a JAVA file have a main type in it?   
	 */
	private boolean hasMainType(IResource resource) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".hasMainType(): start. ");
		}   
		boolean hasMainType = false;
	
		// getFileExtension returns null for files without an extension; calling equals on the
		// literal avoids a NullPointerException.
		if ("java".equals(resource.getFileExtension())) {
			// JavaCore.create can return other element kinds or null, so only compilation units
			// are checked for a main method.
			Object cu = JavaCore.create(resource);
			if (cu instanceof ICompilationUnit){
				hasMainType = CobolCore.hasMainMethod((ICompilationUnit) cu);
			}	
		}
	   
		return hasMainType;
	}
   
	/**
	* Add all COBOL files having a main type to a list, descending into sub-folders.
    *
    */
	private void addCobolFilesToList(List cobolFiles, IContainer container)
	{
		try 
		{
			IResource[] members = container.members(); 
			if (members != null) 
			{
				for (int j= 0; j < members.length; j++) 
				{
					// Sub-folders are searched recursively at any depth.
					if (members[j] instanceof IContainer) 
					{
						addCobolFilesToList(cobolFiles, ((IContainer)members[j])); 
					} 
					else if (CobolCore.isCobolFile(members[j])) 
					{
						if (CobolCore.getMainTypeFromCobolFile(members[j])!= null) 
						{
							cobolFiles.add(members[j]); 
						}
					}   
					else if (hasMainType(members[j])) 
					{
						cobolFiles.add(members[j]); 
					}   
				} 
			}
		} catch (CoreException e) {
		}
	}
   	   
	/*
	 * Search for main types in the selected objects and
	 * launch one of them. If multiple
	 * main types are found  the user is asked to choose one.
	 */
	public void searchAndLaunch(Object[] search, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".searchAndLaunch(): start. ");
		}   
	 
		// A null array starts nothing and shows no dialog.
		if (search != null) {
			int length = search.length;
			List cobolFilesList = new ArrayList();
			for (int i = 0; i < length; i++) {
				// JavaProject is a JDT wrapper, not an IProject, so it has its own branch that
				// unwraps the underlying project.
				if (search[i] instanceof JavaProject)
				{
					IJavaProject jp = (IJavaProject)search[i];
					if (CobolCore.isCobolProject(jp.getProject())) { 
						// For projects, only the configured COBOL source folder is searched; if
						// that folder cannot be resolved, the project adds nothing.
						IPath sp = new Path(CobolCore.getCobolSourceFolder(jp.getProject()));
						IContainer folder = (IContainer)CobolCore.getFolderResource(jp.getProject(),sp);
						if (folder != null)
						{
							addCobolFilesToList(cobolFilesList, folder);
						}
					}
					
				} else if (search[i] instanceof IProject) 
				{ 
					IProject p = (IProject)search[i];
					if (CobolCore.isCobolProject(p)) { 
						IPath sp = new Path(CobolCore.getCobolSourceFolder(p));
						IContainer folder = (IContainer)CobolCore.getFolderResource(p,sp);
						if (folder != null)
						{
							addCobolFilesToList(cobolFilesList, folder);
						}
					}
				} else if (search[i] instanceof IContainer)
				{   
					// Containers other than projects are searched in full, but only inside COBOL
					// projects.
					if (CobolCore.isCobolProject(((IContainer)search[i]).getProject())) { 
						addCobolFilesToList(cobolFilesList, (IContainer)search[i]);
					}
				} else if (search[i] instanceof IResource) {
					IResource r = (IResource)search[i];
					if (CobolCore.isCobolProject(r.getProject())) { 
						if (CobolCore.isCobolFile(r)) {
							if (CobolCore.getMainTypeFromCobolFile(r) != null) {
								cobolFilesList.add(r); 
							}
						} else if (hasMainType((IResource)search[i])) {
							cobolFilesList.add(r); 
						}
					}
				}
			}//for	

			// Stays null when there are no candidates or the user cancels the choice dialog, so
			// nothing is launched.
			IResource launchfile = null;
			int numberOfLaunchFileCandidates = cobolFilesList.size();
			if (numberOfLaunchFileCandidates == 0) {
				MessageDialog.openError(getShell(), LauncherMessages.getString(LAUNCH_FAILED_TITLE),
						LauncherMessages.getString(LAUNCH_FAILED_NO_MAIN_TYPE_FOUND));
			} else if(numberOfLaunchFileCandidates > 1) {
				IResource[] fileList = new IResource[numberOfLaunchFileCandidates];
				cobolFilesList.toArray(fileList); 
				launchfile = chooseCobolFile(fileList, mode);
			} else {
				launchfile = (IResource)cobolFilesList.get(0); 
			}
			if (launchfile != null) {
				launch(launchfile, mode); 
			}
		} // null check
	}
	
	/**
	 * Show a selection dialog that allows the user to choose one of the specified
	 * types. Return the chosen cobol file.
	 */
	protected IResource chooseCobolFile(IResource[] searchresults, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".chooseCobolFile(): start. ");
		}
		
		// Each entry shows the project in brackets and then the rest of the path; for example,
		// /Proj/src/Main.cbl is shown as "[Proj] src/Main.cbl".
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			public String getText(Object element) {
				if(element == null) 
					return "";
			    //Get the file name string.
				IPath fn = ((IResource)element).getFullPath();
				return "["+fn.segment(0)+"] "+fn.removeFirstSegments(1).toString();
			}
		});
		
		dialog.setElements(searchresults);
		dialog.setTitle(LauncherMessages.getString(CHOOSE_COBOL_FILE_TITLE));
		// Any mode other than debug gets the run wording.
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			dialog.setMessage(LauncherMessages.getString(CHOOSE_COBOL_FILE_TO_DEBUG) + ":");
		} else {
			dialog.setMessage(LauncherMessages.getString(CHOOSE_COBOL_FILE_TO_RUN) + ":");
		}
		dialog.setMultipleSelection(false);
		// Single selection is enabled, so the first result is the only choice.
		if (dialog.open() == Window.OK){ 
			return (IResource)dialog.getFirstResult(); 
		}
		return null;
	}

	/**
	 * Launch the application in the specified mode ('run' or 'debug') 
	 * for the given cobol file.
	 */
	protected void launch(IResource cobolFile, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".launch(IResource cobolFile, String mode): start. ");
		}

		try {
			ILaunchConfiguration config = findLaunchConfiguration(cobolFile, mode);
			// A null configuration, from a cancelled choice or a failed creation, launches
			// nothing.
			if (config != null) {
				// Uses no progress monitor and asks for a build before launching.
				config.launch(mode, null, true); 
			}
		} catch (CoreException ce) {
			CDIDebugUIPlugin.errorDialog(LauncherMessages.getString(LAUNCH_FAILED_TITLE), ce.getStatus());
		}
	}

	/**
	 * Find or create a launch configuration for this specific launcher 
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IResource cobolfile, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".findLaunchConfiguration(): start. ");
		}
		// The default main type name is the file name, for example "PAYROLL.cbl"; for a Java file
		// it is the fully qualified name of the type with the main method. createConfiguration
		// derives the same value, which lets a configuration it creates be found again on the next
		// launch.
		String mainTypeName = cobolfile.getName();
		if ("java".equals(cobolfile.getFileExtension())) {
			Object cu = JavaCore.create(cobolfile);
			if (cu instanceof ICompilationUnit){
				IType type = CobolCore.getMainMethodType((ICompilationUnit) cu);
				mainTypeName = type.getFullyQualifiedName();
			}	
		}
		ILaunchConfigurationType configType = getCobolLaunchConfigType();
		// If reading the configurations fails, this list stays empty and a new configuration is
		// created.
		List candidateConfigs = Collections.EMPTY_LIST;
		try {
			ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList(configs.length);
			for (int i = 0; i < configs.length; i++) {
				ILaunchConfiguration config = configs[i];
                // A configuration matches only if both its main type and its project name match; a
                // missing attribute reads as an empty string and does not match.
                if (config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "").equals(mainTypeName) &&
                		config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "").equals(cobolfile.getProject().getName())) {
					candidateConfigs.add(config);
				}
			}
		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
		}

		// If there are no existing configs associated with the type, create one.
		// If there is exactly one config associated with the type, return it.
		// Otherwise, if there is more than one config associated with the type, prompt the
		// user to choose one.
		int candidateCount = candidateConfigs.size();
		if (candidateCount < 1) {
			return createConfiguration(cobolfile);
		} else if (candidateCount == 1) {
			return (ILaunchConfiguration) candidateConfigs.get(0);
		} else {
			// Prompt the user to choose a config.  A null result means the user
			// cancelled the dialog, in which case this method returns null,
			// since cancelling the dialog should also cancel launching anything.
			ILaunchConfiguration config = chooseConfiguration(candidateConfigs, mode);
			if (config != null) {
				return config;
			}
		}
		return null;
	}

	/**
	 * Show a selection dialog that allows the user to choose one of the specified
	 * launch configurations.  Return the chosen config, or <code>null</code> if the
	 * user cancelled the dialog.
	 */
	protected ILaunchConfiguration chooseConfiguration(List candidateConfigs, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".chooseConfiguration(): start. ");
		}		
		IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
		dialog.setElements(candidateConfigs.toArray());
		dialog.setTitle(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TITLE));
		if (mode.equals(ILaunchManager.DEBUG_MODE)) {
			dialog.setMessage(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TO_DEBUG));
		} else {
			dialog.setMessage(LauncherMessages.getString(CHOOSE_LAUNCH_CFG_TO_RUN));
		}
		dialog.setMultipleSelection(false);
		int result = dialog.open();
		// open() blocks until the dialog closes, so the label provider can be disposed here.
		labelProvider.dispose();
		if (result == Window.OK){
			return (ILaunchConfiguration) dialog.getFirstResult(); 
		} 
		return null;
	}

	/**
	 * Create and return a new configuration for the cobolfile
	 */
	protected ILaunchConfiguration createConfiguration(IResource cobolfile) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".findLaunchConfiguration(): start. ");
		}		
		// Must match the derivation in findLaunchConfiguration, or the saved configuration would
		// not be found as a candidate later.
		String mainTypeName = cobolfile.getName();
		if ("java".equals(cobolfile.getFileExtension())) {
			Object cu = JavaCore.create(cobolfile);
			if (cu instanceof ICompilationUnit){
				IType type = CobolCore.getMainMethodType((ICompilationUnit) cu);
				mainTypeName = type.getFullyQualifiedName();
			}	
		}

		ILaunchConfiguration config = null;
		try {
			ILaunchConfigurationType configType = getCobolLaunchConfigType();
			ILaunchConfigurationWorkingCopy wc =
				configType.newInstance(null, getLaunchManager().generateLaunchConfigurationName(cobolfile.getName()));
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainTypeName); 
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, cobolfile.getProject().getName());
			wc.setAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, CobolSrcLocator_ID);
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, getDefaultWorkingDir(cobolfile.getProject()));
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, true);

			// These calls set the perspective for the whole configuration type in both modes, not
			// just for this configuration.
			DebugUITools.setLaunchPerspective(configType, ILaunchManager.DEBUG_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
			DebugUITools.setLaunchPerspective(configType, ILaunchManager.RUN_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
			// On a CoreException, config stays null and the caller launches nothing.
			config = wc.doSave();
		} catch (CoreException ce) {
			CDIDebugUIPlugin.log(ce);
		}
		return config;
	}

	/**
	 * Returns the project's working-directory folder as a path with the leading slash removed, for
	 * example "/Proj/work" becomes "Proj/work". It returns null if the project is null, lacks the
	 * COBOL nature, the folder does not exist, or a CoreException occurs.
	 */
	private String getDefaultWorkingDir(IProject pIProject)
	{
		String strDefaultWorkingDir = null;
		
		try 
		{
			if (pIProject == null || (!( pIProject.hasNature( "com.welbenex.ecd.core.cobolnature" ))))
			{
				return null;
			}

			IWorkspace ws = pIProject.getWorkspace();
			IPath iPath = new Path(CobolCore.getWorkingDirFolder(pIProject));
			// The path from CobolCore is resolved against the workspace root, not the project.
			IResource iresource = ws.getRoot().findMember(iPath);
			if (iresource == null)
			{
				return null;
			}
			
			strDefaultWorkingDir = iresource.getFullPath().makeRelative().toString();
			if (strDefaultWorkingDir == null)
			{
				return null;
			}

		} catch (CoreException e) {
			CDIDebugUIPlugin.log(e);
			return null;
		}

		return strDefaultWorkingDir;
	}
	
	/**
	 * Returns the specific launch config type associated with this launcher 
	 */
	protected ILaunchConfigurationType getCobolLaunchConfigType() {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".getCobolLaunchConfigType(): start. ");
		}
		// Every lookup and every new configuration uses this one launch configuration type.
		return getLaunchManager().getLaunchConfigurationType("com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher");
	}

	/**
	 * Returns the launch manager 
	 */
	protected ILaunchManager getLaunchManager() {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".getLaunchManager(): start. ");
		}
		return DebugPlugin.getDefault().getLaunchManager();
	}

	/**
	 * Returns the shell to parent error or other dialogs 
	 */
	protected Shell getShell() {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".getShell(): start. ");
		}
		return CDIDebugUIPlugin.getActiveWorkbenchShell();
	}	

	/**
	 * @see ILaunchShortcut#launch(IEditorPart, String)
	 */
	public void launch(IEditorPart editor, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".launch(IEditorPart editor, String mode): start. ");
		}
		// Inputs that do not adapt to a workspace resource give null, and no launch happens.
		IResource cobolfile = editor.getEditorInput().getAdapter(IResource.class);
		if (cobolfile != null) {
			searchAndLaunch(new Object[] {cobolfile}, mode);
		}
	}
	
	/**
	 * @see ILaunchShortcut#launch(ISelection, String)
	 */
	public void launch(ISelection selection, String mode) {
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM+".launch(ISelection selection, String mode): start. ");
		}
		if (selection instanceof IStructuredSelection) {
			// All selected elements are searched, so several files or projects can add candidates
			// to a single choice dialog.
			searchAndLaunch(((IStructuredSelection)selection).toArray(), mode);
		} 	
	}
 }
