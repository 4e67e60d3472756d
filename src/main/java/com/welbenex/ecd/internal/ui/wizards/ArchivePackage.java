/*
 * Holds the settings of an archive export (target path, license file, compression, stub, WAR and
 * dependency flags, the chosen resources, main class and launch configuration) and answers
 * questions about the runtime elements that may be packed with it. Runtime-element data is built
 * lazily: the first getter that needs it finds the Java projects of the archive resources and
 * keeps their resolved library entries that lie under the plugin directory. It then reads
 * "__bundle" properties files from inside each such library into a table keyed by the hex hash of
 * the library path. Categories and subcategories come from the property keys, filtered by their
 * enable values and sorted by their order values. Setting new archive resources clears the ready
 * flag so the next getter rebuilds it all, and include and exclude lists from the same properties
 * decide whether a library path is left out for the current selection.
 */
package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ArchivePackage {

	/**
	 * Prefix for debug messages only; PAGE_ID below is the prefix for the resource-string keys of
	 * the confirmation dialogs.
	 */
	private final static String PGM = "ArchivePackage";
	private static final String PAGE_ID                = "ArchivePackage";
	private static final String CONFIRM_CREATE_TITLE   = PAGE_ID + ".confirm_create.title";
	private static final String CONFIRM_CREATE_MSG     = PAGE_ID + ".confirm_create.message";
	private static final String CONFIRM_REPLACE_TITLE  = PAGE_ID + ".confirm_replace.title";
	private static final String CONFIRM_REPLACE_MSG    = PAGE_ID + ".confirm_replace.message";
	
	/**
	 * Bounds the entry scan in loadBundleProperties: once MAX_SEARCH non-directory entries have
	 * been counted since the start or since the last bundle file, the scan stops.
	 */
	private static final boolean LIMIT_SEARCH = true;
	private static final int MAX_SEARCH = 5;
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Entry-name prefix of the bundle files inside a library; loadBundleProperties also requires
	 * the ".properties" suffix.
	 */
	private static final String BUNDLE_PROPERTIES = "__bundle";
	/**
	 * A property value may embed "%$name%"; filter replaces it with the value of "name" from the
	 * same bundle.
	 */
	private static final String ESC_BEGIN_ENV = "%$";
	private static final String ESC_END_ENV = "%";

	private static final String PROPERTY_SHORT_DESC = "short_desc";
	private static final String PROPERTY_LONG_DESC = "long_desc";
	private static final String PROPERTY_INCLUDE = "include";
	private static final String PROPERTY_EXCLUDE = "exclude";
	private static final String PROPERTY_ENABLE = "enable";
	private static final String PROPERTY_ORDER = "order";
	/**
	 * Starts as an empty path, so isValid passes this check until setArchiveLocation is called
	 * with null.
	 */
	private IPath archiveLocation = new Path(""); //$NON-NLS-1$
	IPath licenseLocation = new Path(""); //$NON-NLS-1$
	private boolean logWarnings = true;
	private boolean logErrors = true;
	boolean cloudDeploy = false;
	String cloudDeployDNS = "";
	String cloudDeployPort = "";
	String cloudDeployWarLocation = "";

	private boolean overwriteExistingArchiveWithoutWarning = false;
	private String directoryName = "";
	private boolean compressArchive = true;
	private boolean copyJarDependencies = true;
	private boolean generateScriptStub = true;
	private boolean generateHtmlStub = false;
	private boolean htmlStubUsesJavaPlugin = true;
	private boolean generateWAR = true;
	private boolean includeRuntimeElementsInArchive = true;
	private IResource[] archiveResources;
	private IPath[] archiveResourcesProjectLibraries;
	private List<String> selectedRuntimeElements;
	private IType mainClass;
	/**
	 * True once initializeRuntimeElementInfo has built the bundle tables for the current
	 * archiveResources; setArchiveResources resets it.
	 */
	private boolean initRuntimeElementInfo = false;
	/**
	 * Keyed by the hex string of a library path's hashCode; librariesTable uses the same keys, so
	 * a key maps both to that library's properties and to its path.
	 */
	private Hashtable<String,Properties> bundleProperties;
	private Hashtable<String,IPath> librariesTable;
	/**
	 * Parallel arrays: bundleSubcategories[i] holds the subcategories of bundleCategories[i], or
	 * null when it has none. Each category name is "<libraryhex>_<category>".
	 */
	private String[] bundleCategories;
	private String[][] bundleSubcategories;
	private String runConfig = "";
	private ILaunchConfiguration fLaunchConfig;
	
	public ArchivePackage() {
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".ArchivePackage() constructor: ");
	}
	
	public IPath getArchiveLocation() {
		return archiveLocation;
	}

	/**
	 * A path without an extension gets ".jar": "out/report" becomes "out/report.jar", while
	 * "out/app.war" is kept as is. A null path is stored unchanged.
	 */
	public void setArchiveLocation(IPath archiveLocation) {
		// If no extension was specified, set extension jar
		if (archiveLocation != null) {
			if (archiveLocation.getFileExtension() == null) {
				archiveLocation = archiveLocation.addFileExtension("jar");
			}
		}
		this.archiveLocation = archiveLocation;
	}
	
	public IPath getLicenseLocation() {
		return licenseLocation;
	}

	/**
	 * A path without an extension gets ".properties": "lic/key" becomes "lic/key.properties". A
	 * null path is stored unchanged.
	 */
	public void setLicenseLocation(IPath licenseLocation) {
		// If no extension was specified, set extension properties
		if (licenseLocation != null) {
			if (licenseLocation.getFileExtension() == null) {
				licenseLocation = licenseLocation.addFileExtension("properties");
			}
		}
		this.licenseLocation = licenseLocation;
	}
	/**
	 * Uses the file extension of <code>archiveLocation</code>
	 * to determine if a WAR file is being created. 
	 * The <code>archiveLocation</code> might not yet exist.
	 * 
	 * @return - true iff archive to be created is a WAR file
	 */
	public boolean isWARFile() {
		if (archiveLocation == null) {
			return false;
		}
		return "war".equalsIgnoreCase(archiveLocation.getFileExtension());
	}

	public boolean getLogWarnings() {
		return logWarnings;
	}

	public void setLogWarnings(boolean logWarnings) {
		this.logWarnings = logWarnings;
	}
	
	public boolean getLogErrors() {
		return logErrors;
	}
	
	public void setLogErrors(boolean logErrors) {
		this.logErrors = logErrors;
	}
	
	public boolean getOverwriteExistingArchiveWithoutWarning() {
		return overwriteExistingArchiveWithoutWarning;
	}
	
	public void setOverwriteExistingArchiveWithoutWarning(boolean overwrite) {
		overwriteExistingArchiveWithoutWarning = overwrite;
	}
	
	public boolean getCompressArchive() {
		return compressArchive;
	}
	
	public void setCompressArchive(boolean compressArchive) {
		this.compressArchive = compressArchive;
	}
	
	public String getDirectoryName() {
		return directoryName;
	}
	
	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}
	
	public boolean getCopyJarDependencies() {
		return copyJarDependencies;
	}
	
	public void setCopyJarDependencies(boolean copyJarDependencies) {
		this.copyJarDependencies = copyJarDependencies;
	}
	
	public boolean getGenerateScriptStub() {
		return generateScriptStub;
	}
	
	public void setGenerateScriptStub(boolean generateScriptStub) {
		this.generateScriptStub = generateScriptStub;
	}
	
	public boolean getGenerateHtmlStub() {
		return generateHtmlStub;
	}
	
	public void setGenerateHtmlStub(boolean generateHtmlStub) {
		this.generateHtmlStub = generateHtmlStub;
	}
	
	public boolean getHtmlStubUsesJavaPlugin() {
		return htmlStubUsesJavaPlugin;
	}
	
	public void setHtmlStubUsesJavaPlugin(boolean htmlStubUsesJavaPlugin) {
		this.htmlStubUsesJavaPlugin = htmlStubUsesJavaPlugin;
	}
	
	public boolean getGenerateWar() {
		return generateWAR;
	}
	
	public void setGenerateWar(boolean generateWAR) {
		this.generateWAR = generateWAR;
	}
	
	public boolean getIncludeRuntimeElementsInArchive() {
		return includeRuntimeElementsInArchive;
	}
	
	public void setIncludeRuntimeElementsInArchive(boolean includeRuntimeElementsInArchive) {
		this.includeRuntimeElementsInArchive = includeRuntimeElementsInArchive;
	}
	
	public IResource[] getArchiveResources() { 
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".getArchiveResources(): ");
		return archiveResources; 
	}
	
	/**
	 * Clearing initRuntimeElementInfo makes the next category or description getter rebuild the
	 * bundle data from these resources.
	 */
	public void setArchiveResources(IResource[] archiveResources) {
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".setArchiveResources(IResource[] resources): ");
		this.archiveResources = archiveResources;
		this.initRuntimeElementInfo = false;
	}
	
	public List<String> getSelectedRuntimeElements() { return selectedRuntimeElements; }
	public void setSelectedRuntimeElements(List<String> selectedRuntimeElements) { 
		this.selectedRuntimeElements = selectedRuntimeElements; 
	}
	
	public ILaunchConfiguration getLaunchConfiguration() { return fLaunchConfig; }
	public void setLaunchConfiguration(ILaunchConfiguration launchConfig) { 
		this.fLaunchConfig = launchConfig; 
	}
	
	public IType getMainClass() { return mainClass; }
	public void setMainClass(IType mainClass) { 
		this.mainClass = mainClass; 
	}
	
	/**
	 * Returns the empty string rather than null when no main class is set.
	 */
	public String getMainClassName() { 
		if (mainClass == null) {
			return "";
		}
		return mainClass.getFullyQualifiedName();
	}
	
	public String getRunConfig() { return runConfig; }
	public void setRunConfig(String runConfig) {
		this.runConfig = runConfig;
	}
	
	/**
	 * Valid only with at least one resource, a non-null location, and either no main class or one
	 * for which CobolCore finds a main method type.
	 */
	public boolean isValid() {

		IResource[] resources = getArchiveResources();
		if (resources == null || (resources.length == 0) || (getArchiveLocation() == null)) return false; 
		
		// check main class
		if (!isMainClassValid(null)) return false;

		return true;
	}
	
	/**
	 * With no shell there is no one to ask, so overwrite is refused.
	 */
	private boolean askForOverwritePermission(final Shell shell, final String archivePath) {

		if (shell == null) return false;

		final String title = CobolPlugin.getResourceString(CONFIRM_REPLACE_TITLE);
		final String message = CobolPlugin.getFormattedResourceString(CONFIRM_REPLACE_MSG, archivePath);

		return queryDialog(shell, title, message);
	}
	
	/**
	 * With no shell the directory is not created; canCreateArchive then returns false for a
	 * missing directory.
	 */
	private boolean askToCreateDirectory(final Shell shell) {

		if (shell == null) return false;

		final String title 	 = CobolPlugin.getResourceString(CONFIRM_CREATE_TITLE);
		final String message = CobolPlugin.getResourceString(CONFIRM_CREATE_MSG);
		
		return queryDialog(shell, title, message);
	}

	/**
	 * Runs the question dialog on the display's UI thread and blocks until it closes. A disposed
	 * or missing display answers false.
	 */
	public boolean queryDialog(final Shell parent, final String title, final String message) {

		final Display display = parent.getDisplay();

		if ((display == null) || (display.isDisposed())) {
			return false;
		}
		// One-element array because the anonymous Runnable cannot assign to a local variable;
		// syncExec finishes before the read below, so the value is set.
		final boolean[] returnValue = new boolean[1];

		display.syncExec(new Runnable() {
			public void run() {
				returnValue[0] = MessageDialog.openQuestion(parent, title, message);
			}
		});

		return returnValue[0];
	} 

	/**
	 * File.canWrite is true only for an existing writable file, so this branch is the overwrite
	 * case. With no shell and no overwrite flag it falls through to the directory check.
	 */
	public boolean canCreateArchive(Shell shell) {

		File archiveFile = getArchiveLocation().toFile();

		// If the specified filed already exists and has write permission, then
		// we simply need to get override permission from the user if
		// overwriteExistingArchiveWithoutWarning == false.
		if (archiveFile.canWrite()) {

			if (getOverwriteExistingArchiveWithoutWarning()) {
				return true;
			}

			if (shell != null) {
				return askForOverwritePermission(shell, getArchiveLocation().toOSString());
			}
		}

		// The parent directory is taken from the absolute path. If it is missing, the user must
		// agree and mkdirs must succeed; a path with no separator is accepted as is.
		String archivePath = archiveFile.getAbsolutePath();
		int last = archivePath.lastIndexOf(File.separator);
		if (last == -1) return true;
		File directory = new File(archivePath.substring(0, last));
		if (!directory.exists()) {
			if (askToCreateDirectory(shell)) {
				return directory.mkdirs();
			}
			return false;
		}

		return true;
	}

	/**
	 * Matches by identity first, then by equals.
	 */
	private boolean contains(IResource[] resources, IResource resource) {
		if (resources == null) return false;
		for (IResource r : resources) {
			if (r == resource) {
				return true;
			}
			if (r.equals(resource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing main class counts as valid, so archives without an entry point pass.
	 */
	public boolean isMainClassValid(IRunnableContext context) {

		if (getMainClass() == null) return true;
		return (CobolCore.getMainMethodType(getMainClass()) != null);
	}
	
	/**
	 * Accepts only "public static void main" with exactly one parameter whose simple type name is
	 * "String[]". "V" is the type signature for void, and both "String[]" and "java.lang.String[]"
	 * reduce to the same simple name.
	 */
	public static boolean isMainMethod(IMethod method) throws JavaModelException {
		final String MAIN = "main"; //$NON-NLS-1$
		if (MAIN.equals(method.getElementName()) && "V".equals(method.getReturnType())) {  //$NON-NLS-1$
			int flags = method.getFlags();
			if (Flags.isStatic(flags) && Flags.isPublic(flags)) {
				String[] params= method.getParameterTypes();
				if (params.length == 1) {
					final String STRING_ARRAY = "String[]"; //$NON-NLS-1$
					return STRING_ARRAY.equals(Signature.getSimpleName(Signature.toString(params[0])));
				}
			}
		}
		return false;
	}
	
	/**
	 * Expands each "%$name%" in value, working from the leftmost marker each time. Example with
	 * bundle "1a2b": "Use %$home%/lib" gives b=4, e=10, len=7, key "1a2b_home", and the value
	 * becomes "Use " + <home value> + "/lib".
	 */
	private String filter(String bundleName, String value) {

		if (value == null) return null;

		int beginLen = ESC_BEGIN_ENV.length();
		int endLen   = ESC_END_ENV.length();
		int b, e, len, i;
		final String UNDERSCORE = "_"; // $NON-NLS-1$
		String key = null;
		String subvalue = null;

		while ((b = value.indexOf(ESC_BEGIN_ENV)) >= 0) {

			e = value.indexOf(ESC_END_ENV, b + beginLen);

			// A begin marker with no closing '%' stops expansion; the rest of the value is
			// returned as it stands.
			if (e < 0) return value;

			len = e + endLen - b;
			if (len < 2) break;

			key = value.substring(b + beginLen, e);
			key = bundleName + UNDERSCORE + key;
			// The lookup translates too, so a substituted value may itself expand further markers.
			subvalue = getBundleProperty(key, true);

			// When the marker ends the string there is no tail to append.
			if (b == (value.length() - len)) {
				value = value.substring(0, b) + subvalue;
			}
			else {
				value = value.substring(0, b) + subvalue + value.substring(b + len);
			}
		}
		
		return value;
	}
	
	/**
	 * Collects the distinct Java projects owning the resources; resources with no Java element or
	 * project are skipped.
	 */
	private IJavaProject[] getJavaProjects(IResource[] resources) {
		
		if (resources == null) return null;
		IJavaElement element;
		IJavaProject project;
		Set<IJavaProject> set = new HashSet<IJavaProject>();

		for (IResource resource : resources) {
			element = JavaCore.create(resource);
			if (element == null) continue;
			project = element.getJavaProject();
			if (project == null) continue;
			set.add(project);
		}

		return set.toArray(new IJavaProject[set.size()]);
	}

	/**
	 * Keeps only resolved library entries whose absolute path starts with the plugin directory, so
	 * bundle files are read only from libraries the plugin provides. A project whose classpath
	 * cannot be resolved adds nothing.
	 */
	private IPath[] getProjectLibraries(IJavaProject[] projects) {

		if (projects == null) return null;

		Set<IPath> set = new HashSet<IPath>();

		Path p = new Path(CobolCore.getPlugin().getPluginDir());
		IPath pluginFullPath = p.makeAbsolute();
		
		for (IJavaProject project : projects) {
			IClasspathEntry[] entries = null;
			try { entries = project.getResolvedClasspath(true); } catch (JavaModelException e) {}
			if (entries != null) {
				for (IClasspathEntry entry : entries) {
					if (entry == null) continue;
					if (entry.getEntryKind() != IClasspathEntry.CPE_LIBRARY) continue;
					p = new Path(entry.getPath().makeAbsolute().toOSString());
					if (pluginFullPath.isPrefixOf(p)) {
						set.add(p);
					}
				}
			}
		}
		
		return set.toArray(new IPath[set.size()]);
	}
	
	/**
	 * Copies the rest of the current zip entry into memory, so the properties can be loaded after
	 * the zip stream has moved on. A read error ends the copy with whatever was read.
	 */
	private InputStream getPropertiesBytesAsInputStream(ZipInputStream zis) {

		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead = 0;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		while (true) {

			try {
				bytesRead = zis.read(buffer);
			} 
			catch(IOException e) {
				bytesRead = -1;
			}

			if (bytesRead > 0) {
				os.write(buffer, 0, bytesRead);
			}
			if (bytesRead <= 0) {
				break;
			}
		}
		
		return new ByteArrayInputStream(os.toByteArray());
	}
	
	/**
	 * Opens the library file as a zip and returns the merged bundle properties, an empty
	 * Properties if no bundle file was found, or null if the file is missing or reading fails.
	 */
	private Properties loadBundleProperties(String filePath) {

		File file = new File(filePath);
		if (!file.exists()) return null;

		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} 
		catch (FileNotFoundException e) {
			return null;
		}

		Properties properties = null; 

		ZipInputStream zis = new ZipInputStream(is);

		ZipEntry entry = null;
		String entryName = null;
		int count = 0;

		try {		
			Hashtable<String, InputStream> bundles = new Hashtable<String, InputStream>(); // key bundle file name, value InputStream
			while (true) {
				// Only a limited number of non-bundle files are searched after the last bundle file
				if (LIMIT_SEARCH && (count >= MAX_SEARCH)) break;
				entry = zis.getNextEntry();
				if (entry == null) break;

				if (entry.isDirectory()) continue;

				// Counting example: before any bundle file, at most five files are read; after a
				// bundle file the counter restarts at 1, so up to four more non-bundle files are
				// read before the scan stops.
				count++;
				entryName = entry.getName();
				if (entryName.startsWith(BUNDLE_PROPERTIES) && entryName.endsWith(".properties")) {
					bundles.put(entryName, getPropertiesBytesAsInputStream(zis));
					zis.closeEntry();
					count = 1; // Reset the counter
				}
			}

			// Load properties from the bundle files contained in 'bundles'
			String language = System.getProperty("user.language");
			String country  = System.getProperty("user.region");
			Properties bundleProps = new Properties();

			InputStream isDefault = bundles.get(BUNDLE_PROPERTIES + ".properties");
			InputStream isLanguage = bundles.get(BUNDLE_PROPERTIES + "_" + language + ".properties");
			InputStream isLanguageCountry = bundles.get(BUNDLE_PROPERTIES + "_" + language + 
					"_" + country + ".properties");

			// Properties from the default file are loaded first
			if (isDefault != null) {
				bundleProps.load(isDefault);
			}

			// Properties from the language file will override previous properties
			if (isLanguage != null) {
				bundleProps.load(isLanguage);
			}
			// Properties from the country file will override the properties from the default
			//  file and the properties from language file
			if (isLanguageCountry != null) {
				bundleProps.load(isLanguageCountry);
			}
			
			// Close all the present InputStreams
			Collection<InputStream> c = bundles.values();
			for (InputStream stream : c) {
				if (stream != null) {
					stream.close();
				}
			}
			bundles.clear();

			properties = bundleProps;
		}  
		catch (IOException ex) {
			properties = null;
		} 
		finally {
			try { zis.close(); } catch(IOException ex) {}
		}
		
		return properties;
	}
	
	/**
	 * Rebuilds both bundle tables from scratch. Libraries that are null or yield no properties are
	 * left out, and it returns true whenever the array is not null.
	 */
	private boolean initBundleProperties(IPath[] projectLibraries) {

		if (projectLibraries == null) return false;
		int len = projectLibraries.length;
		IPath library = null;
		Properties properties = null;
		String key = null;
		librariesTable = new Hashtable<String,IPath>();
		bundleProperties = new Hashtable<String,Properties>();

		for (int i = 0; i < len; i++) {
			library = projectLibraries[i];
			if (library == null) {
				continue;
			}
			properties = loadBundleProperties(library.toOSString());
			if (properties == null) {
				continue;
			}
			// The hex hash of the path becomes the bundle name, the prefix before the first '_' in
			// category names and runtime-element names.
			key = Integer.toHexString(library.hashCode());
			bundleProperties.put(key, properties);
			librariesTable.put(key, library);
		}
		
		return true;
	}

	/**
	 * Bubble sort of categories by their "order" property, moving each subcategory array with its
	 * category. A missing or non-integer order counts as 0xFFFF (65535), so orders "2", none, "1"
	 * end as "1", "2", none; equal orders keep their order because only a strict greater-than
	 * swaps.
	 */
	private final void sortByOrder(String[] categories, String[][] subcategories) {

		if (categories == null) return;
		
		String c, cType;
		String[] subcategory;
		String orderi, orderip1;
		int i, imax;
		
		orderi = orderip1 = null;
		int ordi, ordip1;

		for (imax = categories.length - 1; imax >= 0; imax--) {
			for (i = 0; i < imax; i++) {

				c = categories[i];
				cType = categories[i + 1];

				orderi = getCategoryOrder(c);
				orderip1 = getCategoryOrder(cType);
				
				try { ordi = (orderi == null) ? 0xFFFF : Integer.valueOf(orderi); } catch(Exception e) { ordi = 0xFFFF; }
				try { ordip1 = (orderip1 == null) ? 0xFFFF : Integer.valueOf(orderip1); } catch(Exception e) { ordip1 = 0xFFFF; }

				if (ordi > ordip1) {
					categories[i] = cType;
					categories[i + 1] = c;
					subcategory = subcategories[i];
					subcategories[i] = subcategories[i + 1];
					subcategories[i + 1] = subcategory;
				}
			}
		}
		
		return;
	}
	
	/**
	 * Same bubble sort for one category's subcategories, but orders are parsed as floats, so "1.5"
	 * falls between "1" and "2"; missing or unparsable orders count as 65535.
	 */
	private final String[] sortByOrder(String category, String[] subcategories) {

		if (subcategories == null) return null;

		String s, sType;
		String orderi, orderip1;
		int i, imax;

		orderi = orderip1 = null;
		float ordi, ordip1;

		for (imax = subcategories.length - 1; imax >= 0; imax--) {
			for (i = 0; i < imax; i++) {

				s = subcategories[i];
				sType = subcategories[i + 1];

				orderi = getSubcategoryOrder(category, s);
				orderip1 = getSubcategoryOrder(category, sType);
				
				try { ordi = (orderi == null) ? 0xFFFF : Float.valueOf(orderi); } catch(Exception e) { ordi = 0xFFFF; }
				try { ordip1 = (orderip1 == null) ? 0xFFFF : Float.valueOf(orderip1); } catch(Exception e) { ordip1 = 0xFFFF; }

				if (ordi > ordip1) {
					subcategories[i] = sType;
					subcategories[i + 1] = s;
				}
			}
		}
		
		return subcategories;
	}

	/**
	 * Derives categories from keys ending in ".short_desc": "cat.short_desc" names a category, and
	 * "cat.sub.short_desc" names subcategory "sub" of "cat". Returns {String[] categories,
	 * String[][] subcategories} as parallel arrays, or null when no enabled category exists.
	 */
	private Object[] initBundleCategoriesAndSubcategories(String bundleName, Properties prop) {

		final String SHORT_DESC_DOT = ".short_desc"; // $NON-NLS-1$
		
		Vector<String> categories = null;
		Vector<Vector<String>> subcategoriesVector = null;
		Vector<String> subcategories = null;
		categories = new Vector<String>();
		subcategoriesVector = new Vector<Vector<String>>();

		Enumeration e = prop.propertyNames();
		String key = null;
		String category = null;
		String subcategory = null;
		int categoryIdx;

		while (e.hasMoreElements()) {

			key = (String)e.nextElement();
			// Keys are lowercased, so category and subcategory names, and every later lookup built
			// from them, use lowercase.
			key = key.toLowerCase();

			try {  
				int dotIdx1;
				if ((dotIdx1 = key.indexOf('.')) < 0) {
					continue; // no category
				}
				int dotIdx2;
				if ((dotIdx2 = key.indexOf('.', dotIdx1+1)) < 0) {
					// category has no subcategories
					if (key.endsWith(SHORT_DESC_DOT)) {
						// The bundle name prefix lets category names from different libraries
						// share the global arrays without clashing.
						category = bundleName + "_" + key.substring(0,dotIdx1);
						if (!isCategoryEnabled(category)) {
							continue;
						}
						if (!categories.contains(category)) {
							categories.addElement(category);
						}
					}
					continue;
				}

				if (key.endsWith(SHORT_DESC_DOT)) {
					// category has subcategories
					category = bundleName + "_" + key.substring(0,dotIdx1);
					if (!isCategoryEnabled(category)) {
						continue;
					}
					categoryIdx = categories.indexOf(category);
					if (categoryIdx < 0) {
						categoryIdx = categories.size();
						categories.addElement(category);
					}
					// Grows the subcategory vector so it is as long as the category list at this
					// index; slots of categories without subcategories stay null.
					if (categoryIdx >= subcategoriesVector.size()) {
						subcategoriesVector.setSize(categoryIdx+1);
					}
					subcategories = subcategoriesVector.elementAt(categoryIdx);
					if (subcategories == null) {
						subcategories = new Vector<String>();
						subcategoriesVector.setElementAt(subcategories, categoryIdx);
					}
					subcategory = key.substring(dotIdx1+1, dotIdx2);
					if (!isSubcategoryEnabled(category, subcategory)) {
						continue;
					}
					subcategories.addElement(subcategory);
				}
			}
			catch(Exception exception) {}
		}

		// Copy the Vector of categories into an array of categories
		int len = categories.size();
		if (len == 0) {
			return null;
		}
		String[] ca = new String[len];
		categories.copyInto(ca);
		
		// Copy the VectorVector of subcategories into an array of array of subcategories
		String[][] saa = new String[len][];
		try {
			for (int i = 0; i < len; i++) {
				subcategories = subcategoriesVector.elementAt(i);
				if (subcategories == null) {
					continue;
				}
				int subLen = subcategories.size();
				if (subLen == 0) {
					continue;
				}
				saa[i] = new String[subLen];
				subcategories.copyInto(saa[i]);
	
				// Now, we sort subcategories by order
				try { saa[i] = sortByOrder(ca[i], saa[i]); }
				catch(Exception ex) {};
			}
		}
		catch(Exception ex) {};

		// Now sort by order
		sortByOrder(ca, saa);

		return new Object[] {ca, saa};
	}
	
	/**
	 * Merges the per-library results into bundleCategories and bundleSubcategories. Because each
	 * library's subcategory array is as long as its category array, both totals match and the
	 * merged arrays stay parallel.
	 */
	private void initBundleCategoriesAndSubcategories() {

		Enumeration bundlePropertiesEnum = bundleProperties.keys();
		String bundleName;
		Properties prop;
		Object[] bundleCategoriesAndSubcategories;
		int   countCategories = 0;
		int   countSubcategories = 0;
		Vector<Object[]> bundleCategoriesAndSubcategoriesVector = new Vector<Object[]>();
		String[] bundleCategoriesProj;
		String[][] bundleSubcategoriesProj;
		int bundleCategoriesProjCount, bundleSubcategoriesProjCount;

		while (bundlePropertiesEnum.hasMoreElements()) {
			bundleName = (String)bundlePropertiesEnum.nextElement();
			prop = bundleProperties.get(bundleName);
			if (prop == null) continue;
			bundleCategoriesAndSubcategories = initBundleCategoriesAndSubcategories(bundleName, prop);
			if (bundleCategoriesAndSubcategories == null) continue;
			countCategories += ((String[])bundleCategoriesAndSubcategories[0]).length;
			countSubcategories += ((String[][])bundleCategoriesAndSubcategories[1]).length;
			bundleCategoriesAndSubcategoriesVector.addElement(bundleCategoriesAndSubcategories);
			bundleCategoriesAndSubcategories = null;
		}

		// Now copy all categories and subcategories into the appropriate arrays
		int projCount = bundleCategoriesAndSubcategoriesVector.size();
		// No library produced any enabled category, so both arrays are cleared to null.
		if (projCount == 0) {
			bundleCategories = null;
			bundleSubcategories = null;
			return;
		}
		bundleCategories = new String[countCategories];
		bundleSubcategories = new String[countSubcategories][];
		int offCategories = 0;
		int offSubcategories = 0;
		for (int i = 0; i < projCount; i++) {
			bundleCategoriesAndSubcategories = bundleCategoriesAndSubcategoriesVector.elementAt(i);
			bundleCategoriesProj = (String[])bundleCategoriesAndSubcategories[0];
			bundleSubcategoriesProj = (String[][])bundleCategoriesAndSubcategories[1];
			bundleCategoriesProjCount = bundleCategoriesProj.length;
			bundleSubcategoriesProjCount = bundleSubcategoriesProj.length;
			System.arraycopy(bundleCategoriesProj, 0, bundleCategories, offCategories, bundleCategoriesProjCount);
			System.arraycopy(bundleSubcategoriesProj, 0, bundleSubcategories, offSubcategories, bundleSubcategoriesProjCount);
			offCategories += bundleCategoriesProjCount;
			offSubcategories += bundleSubcategoriesProjCount;
		}
		
		// Last, sort all categories and subcategories into order
		sortByOrder(bundleCategories, bundleSubcategories);

		return;
	}
	
	/**
	 * Runs at most once per set of archive resources. Old bundle properties are dropped first; if
	 * resources, projects or libraries are null it returns with the flag still false, so later
	 * getters try again.
	 */
	private void initializeRuntimeElementInfo() {

		if (initRuntimeElementInfo) return;
		
		if (bundleProperties != null) {
			Enumeration bundlePropertiesEnum = bundleProperties.elements();
			Properties prop;
			while (bundlePropertiesEnum.hasMoreElements()) {
				prop = (Properties)bundlePropertiesEnum.nextElement();
				if (prop != null) {
					prop.clear();
				}
			}
			bundleProperties.clear();
			bundleProperties = null;
		}

		IResource[] resources = archiveResources;
		if (resources == null) return;

		IJavaProject[] projects = getJavaProjects(resources);
		if (projects == null)  return;

		archiveResourcesProjectLibraries = getProjectLibraries(projects);
		if (archiveResourcesProjectLibraries == null)  return;

		// initialize bundleProperties
		initBundleProperties(archiveResourcesProjectLibraries);

		// initialize bundleCategories and bundleSubcategories
		initBundleCategoriesAndSubcategories();

		initRuntimeElementInfo = true;
		return;
	}
	
	private static List<String> getListFromValue(String value) {
		
		if (value == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(value);
		while (st.hasMoreTokens()) {
			list.add(st.nextToken().trim());
		}
		
		return list;
	}
	
	private Properties getBundleProperties(String libraryNameHex) {
		
		if (bundleProperties == null) {
			return null;
		}
		
		return bundleProperties.get(libraryNameHex);
	}
	
	private String getBundleProperty(String key) { 
		return getBundleProperty(key, false);
	}
	
	/**
	 * Splits a key like "1a2b_cat.sub.order" at the first '_' into the bundle name "1a2b" and the
	 * property key "cat.sub.order". With translate set, "%$name%" markers are expanded from the
	 * same bundle.
	 */
	private String getBundleProperty(String key, boolean translate) {
		
		int uscore = key.indexOf('_');
		String bundleName = key.substring(0,uscore);
		key = key.substring(uscore+1);

		Properties prop = getBundleProperties(bundleName);

		if (prop == null) { 
			return null;
		}

		String s = (String)prop.get(key);

		if (translate) {
			s = filter(bundleName, s);
		}

		return s;
	}
	
	/**
	 * Compares names ignoring case and may trigger the lazy initialization through
	 * getAllCategories.
	 */
	private int getCategoryIndex(String category) {

		String[] categories = getAllCategories();
		if (category == null || categories == null) {
			return -1;
		}
		int len = categories.length;
		for (int i = 0; i < len; i++) {
			if (category.equalsIgnoreCase(categories[i])) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * An out-of-range index or an unbuilt array both give null.
	 */
	private String getCategory(int categoryIdx) {
		
		try {
			return bundleCategories[categoryIdx];
		}
		catch(Exception e) {
			return null;
		}
	}
	
	private boolean isInVersionRange(String range) {
		return true;
	}
	
	private boolean isCategoryEnabled(int categoryIdx) {
		return isCategoryEnabled(getCategory(categoryIdx));
	}
	
	/**
	 * No "enable" property, or "true", means enabled; "false" disables. Any other value goes to
	 * isInVersionRange, which accepts everything.
	 */
	private boolean isCategoryEnabled(String category) {
		String s = getBundleProperty(category + "." + PROPERTY_ENABLE);
		if (s == null) {
			return true;
		}
		if ("false".equalsIgnoreCase(s)) {
			return false;
		}
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}
		
		return isInVersionRange(s);
	}
	
	private boolean isSubcategoryEnabled(String category, int subcategoryIdx) {
		return isSubcategoryEnabled(category, getSubcategory(category, subcategoryIdx)); 
	}
	
	private boolean isSubcategoryEnabled(String category, String subcategory) {
		String s = getBundleProperty(category + "." + subcategory + "." + PROPERTY_ENABLE);
		if (s == null) {
			return true;
		}
		if ("false".equalsIgnoreCase(s)) {
			return false;
		}
		if ("true".equalsIgnoreCase(s)) {
			return true;
		}

		return isInVersionRange(s);
	}
	
	private String getCategoryOrder(String category) {
		return getBundleProperty(category + "." + PROPERTY_ORDER);
	}
	
	private String getSubcategoryOrder(String category, String subcategory) {
		return getBundleProperty(category + "." + subcategory + "." + PROPERTY_ORDER);
	}
	
	private boolean isPathInList(List<String> pathList, IPath path) {

		if (pathList == null) return false;
		IPath p = null;
		int len = 0;
		boolean wildcard = false;

		for (String pathStr : pathList) {
			if (pathStr == null) continue;
			len = pathStr.length();
			if (len == 0) continue;
			wildcard = (pathStr.charAt(len - 1) == '*');
			if (wildcard) {
				if (len == 1) {
					p = new Path("");
				}
				else {
					p = new Path(pathStr.substring(0, len - 1));
				}
				if (p.isPrefixOf(path) && (path.segmentCount() == (p.segmentCount() + 1))) {
					return true;
				}
			}
			else { // not a wildcard expression
				p = new Path(pathStr);
				if (p.equals(path)) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * A null include list includes nothing, so a path must be listed explicitly and not excluded.
	 */
	private boolean isIncluded(List<String> include, List<String> exclude, IPath path) {
		
		if (!isPathInList(include, path)) {
			return false;
		}
		if (isPathInList(exclude, path)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Looks only at categories of this library, found by its hex prefix. A path in a category's
	 * exclusion list is always excluded; otherwise the element name "category.subcategory" is
	 * checked against the selection.
	 */
	public boolean isExcluded(IPath library, List<String> selectedRunTimeElements, IPath path) {
		
		String libraryNameHex = Integer.toHexString(library.hashCode());
		List<String> excludeList = null;

		String[] categories = getAllCategories();
		if (categories == null) {
			return false;
		}

		// Test that 'path' (not selected) did not get excluded by the selected runtime element
		for (String c : categories) {
			if (c.startsWith(libraryNameHex)) {
				excludeList = getExclusionList(c);
				// The global exclusion list can't be overriden
				if (isPathInList(excludeList, path)) {
					return true; 
				}
				// Test if it is exluded by any subcategories
				String[] subcategories = getAllSubcategories(c);
				if (subcategories != null) {
					String cs;
					List<String> includeList = null;
					excludeList = null;
					int sc = subcategories.length;
					for (int i = 0; i < sc; i++) {
						cs = c + "." + subcategories[i];
						
						boolean contains = selectedRunTimeElements.contains(cs);

						includeList = getInclusionList(cs);
						excludeList = getExclusionList(cs);

						if (isIncluded(includeList, excludeList, path)) {
							// The first subcategory that would include the path decides:
							// the path is excluded unless that subcategory is selected
							return !contains;
						}
					}
					
				}
			}
		}

		return false;
	}

	/**
	 * Counts the libraries that yielded bundle properties, or 0 before initialization.
	 */
	public int getNumberOfRuntimeElementLibraries() {
		
		if (librariesTable == null) {
			return 0;
		}
		
		return librariesTable.size();
	}
	
	/**
	 * The order of the returned paths follows the Hashtable and is not fixed.
	 */
	public IPath[] getRuntimeElementLibraries() {
		if (librariesTable == null) {
			return null;
		}

		IPath[] libraries = new IPath[librariesTable.size()];
		Enumeration e = librariesTable.elements();
		IPath p;
		int i = 0;

		while (e.hasMoreElements()) {
			p = (IPath)e.nextElement();
			libraries[i++] = p;
		}
		
		return libraries;
	}
	
	/**
	 * A runtime element name carries its library's hex key before the first '_'; a name without
	 * '_' has no library.
	 */
	public IPath getRuntimeElementLibrary(String runtimeElement) {
		
		if (runtimeElement == null) {
			return null;
		}
		
		int sep = runtimeElement.indexOf('_');
		if (sep < 0) {
			return null;
		}
		
		String libraryNameHex = runtimeElement.substring(0, sep);
		
		return librariesTable.get(libraryNameHex);
	}
	
	/**
	 * Duplicates collapse, so several selected elements from one library give one path.
	 */
	public IPath[] getSelectedRuntimeElementLibraries() {
		
		Set<IPath> set = new HashSet<IPath>();
		List<String> runtimeElements = getSelectedRuntimeElements();
		
		for (String runtimeElement : runtimeElements) {
			set.add(getRuntimeElementLibrary(runtimeElement));
		}

		return set.toArray(new IPath[set.size()]);
	}
	
	/**
	 * Groups the selected element names by the library each belongs to. Returns null when nothing
	 * is selected; the order of the lists is not fixed.
	 */
	public List<String>[] getSelectedRuntimeElementsByLibrary() {
		
		Hashtable<IPath,List<String>> selectedRuntimeElementsTable = new Hashtable<IPath,List<String>>();
		List<String> runtimeElements = getSelectedRuntimeElements();
		
		//
		// Separate the selected runtime elements by library
		//
		IPath p;
		List<String> list;
		for (String runtimeElement : runtimeElements) {
			p = getRuntimeElementLibrary(runtimeElement);
			list = selectedRuntimeElementsTable.get(p);
			if (list == null) {
				list = new ArrayList<String>();
				list.add(runtimeElement);
				selectedRuntimeElementsTable.put(p, list);
			}
			else {
				list.add(runtimeElement);
			}
		}
		
		int size = selectedRuntimeElementsTable.size();
		if (size == 0) {
			return null;
		}
		List<String>[] selectedRuntimeElementLists = new List[size];
		Enumeration e = selectedRuntimeElementsTable.elements();
		int i = 0;
		List<String> listElement;

		while (e.hasMoreElements()) {
			listElement = (List<String>)e.nextElement();
			selectedRuntimeElementLists[i++] = listElement;
		}
		
		return selectedRuntimeElementLists;
	}
	
	public String[] getAllCategories() {

		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}

		return bundleCategories;
	}
	
	public String getSubcategory(String category, int idx) {
		
		String[] subcategories = getAllSubcategories(category);
		
		if (subcategories == null) return null;
		
		if (idx < 0 || idx >= subcategories.length) return null;
		
		return subcategories[idx];
	}
	
	/**
	 * Returns the row parallel to the category's position in bundleCategories, which is null for a
	 * category without subcategories.
	 */
	public String[] getAllSubcategories(String category) {

		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}

		if (category == null) {
			return null; 
		}
		int categoryIdx = getCategoryIndex(category);
		if (categoryIdx < 0) {
			return null;
		}
		
		return bundleSubcategories[categoryIdx];
	}
	
	/**
	 * Unlike getLongDescription, the short description is returned without expanding "%$name%"
	 * markers.
	 */
	public String getShortDescription(String key) {
		
		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}

		return getBundleProperty(key + "." + PROPERTY_SHORT_DESC);
	}
	
	public String getLongDescription(String key) {
		
		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}

		return getBundleProperty(key + "." + PROPERTY_LONG_DESC, true);
	}
	
	public List<String> getInclusionList(String key) {
		
		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}
		return getListFromValue(getBundleProperty(key + "." + PROPERTY_INCLUDE));
	}
	
	public List<String> getExclusionList(String key) {
		
		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}
		return getListFromValue(getBundleProperty(key + "." + PROPERTY_EXCLUDE));
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored array, and an empty array rather than
	 * null when no libraries are known.
	 */
	public IPath[] getArchiveResourcesProjectLibraries() {

		if (!initRuntimeElementInfo) {
			initializeRuntimeElementInfo();
		}

		int len = 0;
		if (archiveResourcesProjectLibraries != null) {
			len = archiveResourcesProjectLibraries.length;
		}
		IPath[] libraries = new IPath[len];
		if (len > 0) {
			System.arraycopy(archiveResourcesProjectLibraries, 0, libraries, 0, len);
		}

		return libraries;
	}
}
