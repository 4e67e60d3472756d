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
 * Holds the settings needed to package and deploy a project's archive
 * (.ear or .war file).
 */
public class ArchivePackage
{
	/**
	 * Resource keys for the confirmation dialogs are built from this page prefix, so renaming
	 * PAGE_ID changes every key looked up in the plugin's resource bundle.
	 */
	private static final String PAGE_ID = "ArchivePackage"; //$NON-NLS-1$
	private static final String CONFIRM_CREATE_TITLE = PAGE_ID + ".confirm_create.title"; //$NON-NLS-1$
	private static final String CONFIRM_CREATE_MSG = PAGE_ID + ".confirm_create.message"; //$NON-NLS-1$
	private static final String CONFIRM_REPLACE_TITLE = PAGE_ID + ".confirm_replace.title"; //$NON-NLS-1$
	private static final String CONFIRM_REPLACE_MSG = PAGE_ID + ".confirm_replace.message"; //$NON-NLS-1$
	
	public static final String TOMCAT_SERVER = "TomCat"; //$NON-NLS-1$
	public static final String WIFLDFLY_SERVER = "WildFly"; //$NON-NLS-1$
	
	private IProject archiveETPProject;
	private IPath archiveLocation;
	/**
	 * Starts as an empty path rather than null, so getLicenseLocation returns a non-null value
	 * until a setter passes null.
	 */
	IPath licenseLocation = new Path("");
	boolean cloudDeploy = false;
	
	String cloudDeployDNS = "";
	String cloudDeployPort = "";
	String cloudDeployWarLocation = "";

	
	private String directoryName = ""; //$NON-NLS-1$
	private boolean compressArchive;
	private boolean overwriteExistingArchiveWithoutWarning;
	private boolean includeSmap; 
	
	private boolean logInfo;
	private boolean logWarnings;
	private boolean logErrors;
	
	{
		logInfo = true;
		logWarnings = true;
		logErrors = true;
	}
	
	private String deployPropServer;
	private String deployPropLoc;
	private String deployPropWildFly;
	private String deployPropAppName;
	private boolean copyDeployPropExternal;
	private boolean createWildFlyModuleXml;
	private int deployLoc;
	
	/**
	 * Despite the name, this returns the int deploy location set by setDeployLocation, not the
	 * string from getDeployPropLoc.
	 */
	public int deployPropLoc(){
		return deployLoc;
	}
	
	public void setDeployLocation(int deployLoc){
		this.deployLoc = deployLoc;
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

	public void setCopyDeployProp(boolean copyDeployPropExternal){
		this.copyDeployPropExternal=copyDeployPropExternal;
	}
	
	public boolean getCopyDeployProp(){
		return copyDeployPropExternal;
	}

	public void setCreateWildFlyModuleXml(boolean createWildFlyModuleXml){
		this.createWildFlyModuleXml=createWildFlyModuleXml;
	}
	
	public boolean createWildFlyModuleXml(){
		return createWildFlyModuleXml;
	}
	
	/**
	 * Returns true if the archive should be compressed
	 */
	public boolean getCompressArchive()
	{
		return compressArchive;
	}
	
	/**
	 * Set if the archive should be compressed
	 * 
	 *
	 */
	public void setCompressArchive(boolean compressArchive)
	{
		this.compressArchive = compressArchive;
	}
	
	/**
	 * Returns the String name of the directory of the ETP Project
	 *
	 */
	public String getDirectoryName()
	{
		return directoryName;
	}
	
	/**
	 * Set the String name of the ETP Project directory
	 * 
	 *
	 */
	public void setDirectoryName(String directoryName)
	{
		this.directoryName = directoryName;
	}
	
	/**
	 * Returns the IProject of the ETP Project Archive
	 */
	public IProject getArchiveETPProject()
	{
		return archiveETPProject;
	}
	
	/**
	 * Sets the IProject of the ETP Project Archive
	 * 
	 *
	 */
	public void setArchiveETPProject(IProject archiveETPProject)
	{
		this.archiveETPProject = archiveETPProject;
	}
	
	/**
	 * Returns the IPath of the location of the ETP Project Archive
	 */
	public IPath getArchiveLocation()
	{
		return archiveLocation;
	}
	/**
	 * Check if the archive to be deployed is an EAR or WAR
	 * @return true if the extension is "ear"
	 */
	public boolean generateEAR(){
		// Throws NullPointerException if no location is set or the path has no extension;
		// setArchiveLocation only supplies "ear" when the path is non-null. The comparison is case
		// sensitive, so "EAR" gives false.
		return archiveLocation.getFileExtension().equals("ear");
		
	}
	/**
	 * Check if the archive to be deployed is an EAR or WAR
	 * @return true if the extension is "war"
	 */
	public boolean generateWAR(){
		// Same preconditions as generateEAR; a path such as "app.zip" makes both generateEAR and
		// generateWAR return false.
		return archiveLocation.getFileExtension().equals("war");
	}
	/**
	 * Sets the IPath of the location of the ETP Project Archive. Will
	 * automatically append ".ear" as an extension if the input parameter
	 * does not have one.
	 * @param archiveLocation
	 * 
	 */
	public void setArchiveLocation(IPath archiveLocation)
	{
		// Only a missing extension is replaced: "out/app" becomes "out/app.ear", while
		// "out/app.war" and "out/app.txt" are kept as given. A null path is stored as null, which
		// makes isValid false.
		if (archiveLocation != null && archiveLocation.getFileExtension() == null)
		{
			// If the file name does not have an extension of .ear put it on the end
			archiveLocation = archiveLocation.addFileExtension("ear"); //$NON-NLS-1$
		}
		this.archiveLocation = archiveLocation;
	}
	
	public IPath getLicenseLocation(){
		return licenseLocation;
	}
	
	public void setLicenseLocation(IPath licenseLocation){
		// "keys/lic" becomes "keys/lic.properties"; any existing extension is left as is, and null
		// is stored as null.
		if (licenseLocation != null && licenseLocation.getFileExtension() == null)
		{
			// If the file name does not have an extension of .properties put it on the end
			licenseLocation = licenseLocation.addFileExtension("properties"); //$NON-NLS-1$
		}
		this.licenseLocation = licenseLocation;
	}
	
	public boolean getOverwriteExistingArchiveWithoutWarning()
	{
		return overwriteExistingArchiveWithoutWarning;
	}
	
	public void setOverwriteExistingArchiveWithoutWarning(boolean overwriteExistingArchiveWithoutWarning)
	{
		this.overwriteExistingArchiveWithoutWarning = overwriteExistingArchiveWithoutWarning;
	}
	
	public boolean getIncludeSmap()
	{
		return includeSmap;
	}
	
	public void setIncludeSmap(boolean includeSmap)
	{
		this.includeSmap = includeSmap;
	}
	
	public boolean getLogInfo()
	{
		return logInfo;
	}
	
	public void setLogInfo(boolean logInfo)
	{
		this.logInfo = logInfo;
	}
	
	public boolean getLogWarnings()
	{
		return logWarnings;
	}
	
	public void setLogWarnings(boolean logWarnings)
	{
		this.logWarnings = logWarnings;
	}
	
	public boolean getLogErrors()
	{
		return logErrors;
	}
	
	public void setLogErrors(boolean logErrors)
	{
		this.logErrors = logErrors;
	}
	
	/**
	 * Both the project and the archive location must be set before the other archive operations,
	 * which dereference them without checks.
	 */
	public boolean isValid()
	{
		return getArchiveETPProject() != null && getArchiveLocation() != null;
	}
	
	private boolean askForOverwritePermission(Shell shell, String determinedLocation) {
		// With no shell there is no way to ask, so an existing archive is treated as not
		// replaceable.
		if( shell == null ) return false;
		return queryDialog(shell, UIPlugin.getResourceString(CONFIRM_REPLACE_TITLE), UIPlugin.getFormattedResourceString(CONFIRM_REPLACE_MSG, determinedLocation));
	}

	private boolean askToCreateDirectory(Shell shell) {
		return queryDialog(shell, UIPlugin.getResourceString(CONFIRM_CREATE_TITLE), UIPlugin.getResourceString(CONFIRM_CREATE_MSG));
	}

	/**
	 * Can be called from a non-UI thread: the dialog runs on the display thread through syncExec,
	 * which blocks until the user answers. Returns false without asking if the display is gone.
	 * The parent shell must not be null.
	 */
	public boolean queryDialog(final Shell parent, final String title, final String message) {
		Display disp = parent.getDisplay();
		if( disp == null || disp.isDisposed() ) return false;
		
		// One-element array so the anonymous Runnable can write the answer back to this final
		// local.
		final boolean[] returnValue = new boolean[1];
		final Runnable runnable = new Runnable() {
			public void run() {				
				returnValue[0] = MessageDialog.openQuestion(parent, title, message);
			}
		};
		disp.syncExec(runnable);
		return returnValue[0];
	}

	/**
	 * Test if we can create an Archive at that location
	 * @return true if we can write at the location or if we can "create" the containing folder
	 */
	public boolean canCreateArchive(Shell shell)
	{
		final File archiveFile = getArchiveLocation().toFile();
		// canWrite is true only for an existing writable file, so this branch handles replacing an
		// existing archive. If it exists and no shell is given, control falls through to the
		// directory check and the method can still return true.
		if( archiveFile.canWrite() ) {
			if( getOverwriteExistingArchiveWithoutWarning() ) return true;
			if( shell != null ) return askForOverwritePermission(shell, getArchiveLocation().toOSString());
		}

		// If the containing directory does not exist, offer to create it.
		String targetFile = archiveFile.getAbsolutePath();
		int lastSlash = targetFile.lastIndexOf(java.io.File.separator);
		
		// A path with no separator has no parent directory to create.
		if( lastSlash == -1 ) return true;
		
		File parentDir = new File( targetFile.substring(0, lastSlash) );
		
		if( !parentDir.exists() ) {
			// If the user declines, the method still returns true, so a missing directory is not
			// refused here. When the user accepts, the result is whatever mkdirs returns.
			if( shell != null && askToCreateDirectory(shell) ) return parentDir.mkdirs();
		}
		
		return true;
	}
	
}
