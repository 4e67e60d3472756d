package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.ui.UIPlugin;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * This class models the different parameters used while using the package option
 * 
 */
public class ArchivePackage {
	private static final String PAGE_ID = "ArchivePackage"; //$NON-NLS-1$
	private static final String CONFIRM_CREATE_TITLE = PAGE_ID + ".confirm_create.title"; //$NON-NLS-1$
	private static final String CONFIRM_CREATE_MSG = PAGE_ID + ".confirm_create.message"; //$NON-NLS-1$
	private static final String CONFIRM_REPLACE_TITLE = PAGE_ID + ".confirm_replace.title"; //$NON-NLS-1$
	private static final String CONFIRM_REPLACE_MSG = PAGE_ID + ".confirm_replace.message"; //$NON-NLS-1$
	public static final String TOMCAT_SERVER = "TomCat";
	public static final String WIFLDFLY_SERVER = "WildFly";
	// Project to archive
	private IProject archiveETPProject;
	
	// File system location for the archive
	private IPath archiveLocation;
	
	// File system location of the license file
	IPath licenseLocation = new Path(""); //$NON-NLS-1$
	
	// Cloud deploy flag
	boolean cloudDeploy = false;
	
	// Cloud deploy server and port
	String cloudDeployDNS = ""; //$NON-NLS-1$
	String cloudDeployPort = ""; //$NON-NLS-1$
	
	// Cloud deploy location of the generated WAR
	String cloudDeployWarLocation = ""; //$NON-NLS-1$
	
	//  Directory within archive where items should be placed
	private String directoryName =""; //$NON-NLS-1$
	
	// Whether to compress the archive
	private boolean compressArchive;
	
	// Do not prompt if about to unintentionally overwrite
	private boolean overwriteExistingArchiveWithoutWarning;
	
	// Flag for including the SMAP information
	private boolean includeSmap;
	
	// Logging levels
	private boolean logInfo = true;
	private boolean logWarnings = true;
	private boolean logErrors = true;
	
	// Deploy properties configuration
	private String deployPropServer;
	private String deployPropLoc;
	private String deployPropWildFly;
	private String deployPropAppName;
	
	//Deploy Properties configuration: to externalize deploy.properties or not
	private boolean pckgDeployPropExternal;
	
	public boolean isPckgDeployPropExternal() {
		return pckgDeployPropExternal;
	}
	public void setPckgDeployPropExternal(boolean isPckgDeployPropExternal) {
		this.pckgDeployPropExternal = isPckgDeployPropExternal;
	}
	public String getDeployPropServer() {
		return deployPropServer;
	}
	public void setDeployPropServer(String deployPropServer) {
		this.deployPropServer = deployPropServer;
	}
	public String getDeployPropLoc() {
		return deployPropLoc;
	}
	public void setDeployPropLoc(String deployPropLoc) {
		this.deployPropLoc = deployPropLoc;
	}
	public String getDeployPropWildFly() {
		return deployPropWildFly;
	}
	public void setDeployPropWildFly(String deployPropWildFly) {
		this.deployPropWildFly = deployPropWildFly;
	}
	public String getDeployPropAppName() {
		return deployPropAppName;
	}
	public void setDeployPropAppName(String deployPropAppName) {
		this.deployPropAppName = deployPropAppName;
	}
	public boolean getCompressArchive() {
		return compressArchive;
	}

	public void setCompressArchive(boolean compressArchive) {
		this.compressArchive = compressArchive;
	}

	/**
	 * Returns the directoryName.
	 * 
	 * @return The directoryName property.
	 */
	public String getDirectoryName() {
		return directoryName;
	}

	
	/**
	 * Sets the directoryName.
	 * 
	 * @param srcDirectoryName
	 *            The directoryName to set.
	 */
	public void setDirectoryName(String srcDirectoryName) {
		directoryName = srcDirectoryName;
	}

	

	/**
	 * Returns the archiveETPProject property.
	 * 
	 * @return The archiveETPProject property.
	 */
	public IProject getArchiveETPProject() {
		return archiveETPProject;
	}

	/**
	 * Sets the archiveETPProject property.
	 * 
	 * @param etpProject
	 *            The archiveETPProject to set.
	 */
	public void setArchiveETPProject( IProject etpProject) {
		archiveETPProject = etpProject;
	}


	/**
	 * Returns the archiveLocation property.
	 * 
	 * @return The archiveLocation property.
	 */
	public IPath getArchiveLocation() {
		return archiveLocation;
	}
	/**
	 * Determine whether whether we will we generate .EAR file or .WAR file
	 * @return true if we have to generate EAR, else false
	 */
	public boolean generateEAR() {
		// Throws NullPointerException when no location is set or the path has no extension;
		// setArchiveLocation only adds "ear" to a non-null path, so a null location stays null.
		return this.archiveLocation.getFileExtension().equals("ear");
	}
	/**
	 * Determine whether whether we will we generate .EAR file or .WAR file
	 * @return true if we have to generate WAR, else false
	 */
	public boolean generateWAR() {
		// Matching is case-sensitive, so a path ending in ".WAR" makes both generateEAR and
		// generateWAR return false.
		return this.archiveLocation.getFileExtension().equals("war");
	}
	/**
	 * If location does not include an extension add .ear. 
	 * 
	 * @param ArchiveLoc
	 *            The archiveLocation to set.
	 */
	public void setArchiveLocation( IPath ArchiveLoc) {
		// A null argument is stored as null, which makes isValid false. Only a path with no
		// extension at all gets one, so "app" becomes "app.ear" while "app.zip" is kept as it is.
		if (ArchiveLoc != null && ArchiveLoc.getFileExtension() == null) {
			ArchiveLoc = ArchiveLoc.addFileExtension("ear"); //$NON-NLS-1$
		}
		archiveLocation = ArchiveLoc;
	}

	/**
	 * Returns the licenseLocation property.
	 * 
	 * @return The licenseLocation property.
	 */
	public IPath getLicenseLocation() {
		return licenseLocation;
	}

	/**
	 * If location does not include an extension add
	 * .properties.
	 * 
	 * @param licenseLoc
	 *            The licenseLocation to set.
	 */
	public void setLicenseLocation( IPath licenseLoc) {
		// Same rule as the archive location, with "properties" as the extension: "license" becomes
		// "license.properties". A null argument is stored and replaces the empty default path.
		if (licenseLoc != null && licenseLoc.getFileExtension() == null) {
			licenseLoc = licenseLoc.addFileExtension("properties"); //$NON-NLS-1$
		}
		licenseLocation = licenseLoc;
	}

	public boolean getOverwriteExistingArchiveWithoutWarning() {
		return overwriteExistingArchiveWithoutWarning;
	}

	public void setOverwriteExistingArchiveWithoutWarning(
			boolean newOverwriteExistingArchiveWithoutWarning) {
		overwriteExistingArchiveWithoutWarning = newOverwriteExistingArchiveWithoutWarning;
	}

	/**
	 * Returns the includeSmap property.
	 * 
	 * @return The includeSmap property.
	 */
	public boolean getIncludeSmap() {
		return includeSmap;
	}

	/**
	 * Sets the includeSmap property.
	 * 
	 * @param smap
	 *            The includeSmap property.
	 */
	public void setIncludeSmap(boolean smap) {
		includeSmap = smap;
	}

	/**
	 * Returns the logInfo property.
	 * 
	 * @return The logInfo property.
	 */
	public boolean getLogInfo() {
		return logInfo;
	}

	/**
	 * Sets the logInfo property.
	 * 
	 * @param info
	 *            The logInfo property.
	 */
	public void setLogInfo(boolean info) {
		logInfo = info;
	}

	/**
	 * Returns the logWarnings property.
	 * 
	 * @return The log warnings property.
	 */
	public boolean getLogWarnings() {
		return logWarnings;
	}

	/**
	 * Sets the logWarnings property.
	 * 
	 * @param warnings
	 *            The log warning property.
	 */
	public void setLogWarnings(boolean warnings) {
		logWarnings = warnings;
	}

	/**
	 * Returns the logErrors property.
	 * 
	 * @return The log errors property.
	 */
	public boolean getLogErrors() {
		return logErrors;
	}

	/**
	 * Sets the logErrors property.
	 * 
	 * @param errors
	 *            The log error property.
	 */
	public void setLogErrors(boolean errors) {
		logErrors = errors;
	}

	/**
	 * @return Answer if the page model settings represent a valid selection
	 */
	public boolean isValid() {
		// Only the project and archive location are checked; the license, directory name and
		// deploy properties may still be empty or null.
		return getArchiveETPProject() != null && getArchiveLocation() != null;
	}

	
	private boolean askForOverwritePermission(Shell shell, String archiveFilepath){	
		// Without a shell no question can be asked, so overwriting an existing archive is refused.
		if (shell == null) {// no  shell , overwrite permission denied
			return false;
		}
		// if dialog , look for user input
		return queryDialog(shell, UIPlugin.getResourceString(CONFIRM_REPLACE_TITLE), UIPlugin.getFormattedResourceString(CONFIRM_REPLACE_MSG, archiveFilepath));
	}
	
	/**
	 * Unlike askForOverwritePermission there is no null check here; a null shell fails inside
	 * queryDialog when it calls getDisplay.
	 */
	private boolean askToCreateDirectory(Shell shell) {
		return queryDialog(shell, UIPlugin.getResourceString(CONFIRM_CREATE_TITLE), UIPlugin.getResourceString(CONFIRM_CREATE_MSG));
	}
	
	/**
	 * May be called off the UI thread: syncExec blocks until the user answers, and the one-element
	 * array carries the answer out of the Runnable. Returns false when the display is missing or
	 * disposed.
	 */
	public boolean queryDialog(final Shell parent,final String title,final String message) {
		Display display = parent.getDisplay();
		if(display != null && !display.isDisposed()) {
			final boolean[] returnValue = new boolean[1];
			display.syncExec(new Runnable() {
				public void run() {
					returnValue[0] = MessageDialog.openQuestion(parent, title, message);
				}});
			return returnValue[0];
		}
		return false;
	}
	
	
	
	/**
	 * Determine if it is ok to write the archive to the current 'archive file' location.  If the file currently can't be written to and the parent directory doesn't exist, a request will be made to create it.
	 * 
	 * @param shell  the parent shell for any dialogs
	 * @return true if the archive may be written to the location
	 */
	public boolean canCreateArchive(Shell shell){
		
		// Requires a non-null archive location; isValid should be true before this is called.
		File f = getArchiveLocation().toFile();
		// first see if archive exists, if so prompt user to overwrite
		if (f.canWrite()) {
			if (getOverwriteExistingArchiveWithoutWarning()) {
				return true;
			}

			// return warning dialog within shell unless null
			if (shell != null) {
				return askForOverwritePermission(shell, getArchiveLocation().toOSString());
			}			
		}
		// either doesn't exists or no shell passed
		String fpath = f.getAbsolutePath();
		// An absolute path normally holds a separator, so this branch only covers a path with none
		// at all.
		int index = fpath.lastIndexOf(File.separator);
		if (index == -1){
			return true;
		} 
		File parent = new File(fpath.substring(0,index));
		// If the user declines to create the directory, true is still returned and the later write
		// to the missing directory must handle the failure. When the directory is created, the
		// result of mkdirs decides.
		if (!parent.exists() && shell != null && askToCreateDirectory(shell)){
			return parent.mkdirs();
		}
		return true;
	}
}
