package com.welbenex.ecd.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * The plugin activator of the COBOL core (bundle com.welbenex.ecd.core), and the helpers that
 * find a COBOL project's folders (kept as persistent project properties, see ResourceOptions),
 * its COBOL files and the Java types generated from them.
 */
public class CobolCore extends Plugin
{
	public static final String PLUGIN_ID = "com.welbenex.ecd.core";	//$NON-NLS-1$
	public static final String NATURE_ID = PLUGIN_ID + ".cobolnature";	//$NON-NLS-1$

	/** Internal error code for logging */
	public static final int STATUS_INTERNAL_ERROR = 1;

	/** Set (-Dcom.welbenex.ecd.core.debug=true) to trace the plug-in's work on the console */
	public static boolean debugMode = Boolean.getBoolean(PLUGIN_ID + ".debug");	//$NON-NLS-1$

	/** The file name extensions (with the dot, lower case) of COBOL sources and copy files */
	public static final Set<String> fileTypeExts = new HashSet<String>(Arrays.asList(
			".cbl", ".cob", ".cobol", ".cpy", ".cpb", ".cpv", ".pco", ".ccp"));	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/** Folder property keys and the folder each one names when the project does not set it */
	private static final Map<String, String> DEFAULT_FOLDERS = new HashMap<String, String>();
	static
	{
		DEFAULT_FOLDERS.put("cobol_srcfolder_name", "cobol_source");	//$NON-NLS-1$ //$NON-NLS-2$
		DEFAULT_FOLDERS.put("cobol_copyfolder_name", "copylib");	//$NON-NLS-1$ //$NON-NLS-2$
		DEFAULT_FOLDERS.put("cobol_intermediatefolder_name", "intermediate");	//$NON-NLS-1$ //$NON-NLS-2$
		DEFAULT_FOLDERS.put("cobol_resourcesfolder_name", "resources");	//$NON-NLS-1$ //$NON-NLS-2$
		DEFAULT_FOLDERS.put("cobol_workingdir_name", "workdir");	//$NON-NLS-1$ //$NON-NLS-2$
		DEFAULT_FOLDERS.put("java_srcfolder_name", "java_source");	//$NON-NLS-1$ //$NON-NLS-2$
	}

	private static CobolCore plugin;
	private ResourceBundle resourceBundle;

	public CobolCore()
	{
		// The static instance is set when the activator is constructed; getPlugin returns null
		// before that.
		plugin = this;
		try
		{
			resourceBundle = ResourceBundle.getBundle(PLUGIN_ID + ".CobolCoreResources");	//$NON-NLS-1$
		} catch (MissingResourceException x)
		{
			// Without the bundle, getResourceString returns each key unchanged.
			resourceBundle = null;
		}
	}

	/** Returns the shared plugin instance. */
	public static CobolCore getPlugin()
	{
		return plugin;
	}

	/** Returns the shared plugin instance. */
	public static CobolCore getCobolCore()
	{
		return plugin;
	}

	/** Returns the symbolic name of this plugin's bundle. */
	public static String getPluginId()
	{
		// Falls back to the constant when the plug-in is not running, so log statuses still carry
		// an id.
		return plugin == null ? PLUGIN_ID : plugin.getBundle().getSymbolicName();
	}

	/** Returns the string from this plugin's resource bundle, or 'key' if not found. */
	public static String getResourceString(String key)
	{
		ResourceBundle bundle = plugin == null ? null : plugin.resourceBundle;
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

	/** Returns the directory the bundle is installed in, or null. */
	public String getPluginDir()
	{
		try
		{
			// Any failure, including a bundle that cannot be reached as a file, yields null.
			java.net.URL url = org.eclipse.core.runtime.FileLocator.toFileURL(getBundle().getEntry("/"));	//$NON-NLS-1$
			String dir = new java.io.File(url.getFile()).getCanonicalPath();
			// A trailing separator is dropped, so callers can append a separator and a name.
			return dir.endsWith(java.io.File.separator) ? dir.substring(0, dir.length() - 1) : dir;
		} catch (Exception e)
		{
			return null;
		}
	}

	/** System property that names the command running the COBOL compiler (eclipse.ini: -D...) */
	public static final String COMPILER_PROPERTY = PLUGIN_ID + ".compiler";	//$NON-NLS-1$

	/**
	 * The command that runs the COBOL compiler (the compiler is a program outside the plug-in):
	 * the system property COMPILER_PROPERTY, else "cobolc" from the PATH.
	 */
	public String getElasticCobolCommand()
	{
		// The property is read on every call, so a value set at runtime applies from the next call
		// on.
		return System.getProperty(COMPILER_PROPERTY, "cobolc");	//$NON-NLS-1$
	}

	/** Prints a trace line (callers test debugMode first). */
	public static void debug(String message)
	{
		System.out.println(message);
	}

	/** Logs the message as an error. */
	public static void log(String message)
	{
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, message, null));
	}

	/** Logs the throwable as an error. */
	public static void log(Throwable e)
	{
		// String.valueOf turns a null message into the text "null".
		log(new Status(IStatus.ERROR, getPluginId(), STATUS_INTERNAL_ERROR, String.valueOf(e.getMessage()), e));
	}

	/** Logs the status to the plugin's log (the console when the plugin is not running). */
	public static void log(IStatus status)
	{
		// Without a running plug-in there is no plug-in log, so the status goes to standard error.
		if (plugin != null)
			plugin.getLog().log(status);
		else
			System.err.println(status);
	}

	/** "[a, b, c]" for a trace line; "null" for null. */
	public static String arrayToString(Object[] array)
	{
		return Arrays.toString(array);
	}

	/** True when the project is open and has the COBOL nature. */
	public static boolean isCobolProject(IProject project)
	{
		try
		{
			// isOpen is checked first because hasNature fails on a closed project; any
			// CoreException counts as not a COBOL project.
			return project != null && project.isOpen() && project.hasNature(NATURE_ID);
		} catch (CoreException e)
		{
			return false;
		}
	}

	/** True when the resource is a file with a COBOL source or copy file extension. */
	public static boolean isCobolFile(IResource resource)
	{
		if (resource == null || resource.getType() != IResource.FILE)
			return false;
		String name = resource.getName();
		int dot = name.lastIndexOf('.');
		// The extension is compared in lower case, so "PROG.CBL" counts; a name without a dot
		// never does.
		return dot != -1 && fileTypeExts.contains(name.substring(dot).toLowerCase());
	}

	/**
	 * The project-relative name of the folder that the project property key names
	 * ("cobol_srcfolder_name", "cobol_copyfolder_name", ...), or its default.
	 */
	public static String getCobolFolderName(IProject project, String key)
	{
		String name = ResourceOptions.getPersistentProperty(project, key);
		if (name == null || name.trim().length() == 0)
			name = DEFAULT_FOLDERS.get(key);
		// A blank property falls back to the default, and a key without a default gives "" rather
		// than null. The result is trimmed.
		return name == null ? "" : name.trim();	//$NON-NLS-1$
	}

	/** Workspace path ("/project/folder") of the folder that the key names. */
	private static String getFolderPath(IProject project, String key)
	{
		String name = getCobolFolderName(project, key);
		return project.getFullPath().append(name).toString();
	}

	/** Workspace path of the COBOL source folder. */
	public static String getCobolSourceFolder(IProject project)
	{
		return getFolderPath(project, "cobol_srcfolder_name");	//$NON-NLS-1$
	}

	/** Workspace path of the COBOL copy file folder. */
	public static String getCobolCopyFolder(IProject project)
	{
		return getFolderPath(project, "cobol_copyfolder_name");	//$NON-NLS-1$
	}

	/** Workspace path of the copy library that generated copy books go to (the copy folder). */
	public static String getCopylibFolder(IProject project)
	{
		return getCobolCopyFolder(project);
	}

	/** Workspace path of the folder for the compiler's intermediate files (SMAP, listings). */
	public static String getBuildIntermediateFolder(IProject project)
	{
		return getFolderPath(project, "cobol_intermediatefolder_name");	//$NON-NLS-1$
	}

	/** Workspace path of the resources folder. */
	public static String getResourcesFolder(IProject project)
	{
		return getFolderPath(project, "cobol_resourcesfolder_name");	//$NON-NLS-1$
	}

	/** Workspace path of the working directory programs of the project run in. */
	public static String getWorkingDirFolder(IProject project)
	{
		return getFolderPath(project, "cobol_workingdir_name");	//$NON-NLS-1$
	}

	/** Workspace path of the Java project's output folder (where the classes are built). */
	public static String getBuildOutputFolder(IProject project)
	{
		try
		{
			return JavaCore.create(project).getOutputLocation().toString();
		} catch (JavaModelException e)
		{
			log(e);
			// The error is logged and the project's "bin" folder is assumed, e.g. "/proj/bin".
			return project.getFullPath().append("bin").toString();	//$NON-NLS-1$
		}
	}

	/**
	 * Workspace path of the Java source folder that the generated Java goes to: the project
	 * property "java_srcfolder_name" when set, else the first source entry of the Java build path
	 * that is not the resources folder.
	 */
	public static String getJavaSourceFolder(IProject project)
	{
		// Only a missing property starts the build-path search. A blank one goes straight to the
		// default "java_source" folder, and so does a project with no other source entry or a
		// failed lookup.
		if (ResourceOptions.getPersistentProperty(project, "java_srcfolder_name") == null)	//$NON-NLS-1$
		{
			try
			{
				String resources = getResourcesFolder(project);
				for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath())
				{
					// Both sides are workspace paths such as "/proj/resources", so the resources
					// folder is skipped even when it is a source entry.
					if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && !entry.getPath().toString().equals(resources))
						return entry.getPath().toString();
				}
			} catch (JavaModelException e)
			{
				log(e);
			}
		}
		return getFolderPath(project, "java_srcfolder_name");	//$NON-NLS-1$
	}

	/** The resource at the workspace path (or project-relative path), or null. */
	public static IResource getFolderResource(IProject project, String path)
	{
		return getFolderResource(project, new Path(path));
	}

	/** The resource at the workspace path (or project-relative path), or null. */
	public static IResource getFolderResource(IProject project, IPath p)
	{
		// An absolute path is resolved from the workspace root and a relative one from the
		// project; findMember returns null when nothing is there.
		if (p.isAbsolute())
			return project.getWorkspace().getRoot().findMember(p);
		return project.findMember(p);
	}

	/** The project information (copy files, tables, sources) of a COBOL project, cached per project. */
	private static final Map<IProject, CobolProjectInfo> projectInfos = new HashMap<IProject, CobolProjectInfo>();

	public static synchronized CobolProjectInfo getProjectInfo(IProject project)
	{
		// Each project gets one shared CobolProjectInfo, created on first request and never
		// removed here.
		CobolProjectInfo info = projectInfos.get(project);
		if (info == null)
		{
			info = new CobolProjectInfo(project);
			projectInfos.put(project, info);
		}
		return info;
	}

	/**
	 * The COBOL file of the project's COBOL source folder with the name (or the name with a COBOL
	 * extension added), or null.
	 */
	public static IFile getCobolFileWithName(IProject project, String name)
	{
		IResource folder = getFolderResource(project, getCobolSourceFolder(project));
		if (!(folder instanceof IContainer))
			return null;
		IFile file = ((IContainer) folder).getFile(new Path(name));
		// An exact name is accepted only if it already has a COBOL extension. Otherwise each
		// extension is appended, so "PAYROLL" can find "PAYROLL.cbl".
		if (file.exists() && isCobolFile(file))
			return file;
		// HashSet iteration order is unspecified. When several files share the base name with
		// different COBOL extensions, which one is returned is not defined.
		for (String ext : fileTypeExts)
		{
			file = ((IContainer) folder).getFile(new Path(name + ext));
			if (file.exists())
				return file;
		}
		return null;
	}

	/** The program information of the SMAP files (the compiler's line and variable maps) by path */
	private static final Map<String, CobolSmapProgInfo> smapInfos = new HashMap<String, CobolSmapProgInfo>();

	/** The program information of the SMAP file, or null when it was not created. */
	public static synchronized CobolSmapProgInfo getSmapProgInfo(String smapFile)
	{
		return smapInfos.get(smapFile);
	}

	/** Creates the program information of the SMAP file, once, and starts reading it. */
	public static synchronized CobolSmapProgInfo createSmapVarInfo(String smapFile)
	{
		CobolSmapProgInfo info = smapInfos.get(smapFile);
		if (info == null)
		{
			info = new CobolSmapProgInfo(smapFile);
			smapInfos.put(smapFile, info);
			// This runs only for a new entry and under the class lock, so it happens once per path
			// and concurrent callers wait for it. The key is the exact path string, so two
			// spellings of one file get separate entries.
			info.getParaNames();
		}
		return info;
	}

	/**
	 * The file, or the file of its folder whose name differs only in case (the generated files
	 * take the program's case), or null when neither exists.
	 */
	public static java.io.File getExistingFile(java.io.File file)
	{
		if (file.exists())
			return file;
		// getAbsoluteFile gives a relative file a parent. A folder that listFiles cannot read
		// (null) is treated as empty.
		java.io.File[] siblings = file.getAbsoluteFile().getParentFile() == null ? null : file.getAbsoluteFile().getParentFile().listFiles();
		for (java.io.File f : siblings == null ? new java.io.File[0] : siblings)
		{
			// The first case-insensitive match in listing order wins, and that order is not
			// defined when several names differ only in case.
			if (f.getName().equalsIgnoreCase(file.getName()))
				return f;
		}
		return null;
	}

	/** The compiler directives that the plug-in knows: "-category:option" of the compiler options. */
	public static String[] getCompilerDirectives()
	{
		java.util.List<String> directives = new java.util.ArrayList<String>();
		for (String category : CompilerOptions.getDefault().getCategories())
		{
			for (String option : CompilerOptions.getDefault().getOptions(category))
				directives.add("-" + category + ":" + option);	//$NON-NLS-1$ //$NON-NLS-2$
		}
		return directives.toArray(new String[directives.size()]);
	}

	/** True when the compilation unit has a type with a public static void main(String[]). */
	public static boolean hasMainMethod(ICompilationUnit cu)
	{
		return getMainMethodType(cu) != null;
	}

	/** The type of the compilation unit that has a public static void main(String[]), or null. */
	public static IType getMainMethodType(ICompilationUnit cu)
	{
		if (cu == null || !cu.exists())
			return null;
		try
		{
			// getAllTypes includes nested types, and the first type with a main method in that
			// order wins.
			for (IType type : cu.getAllTypes())
			{
				if (getMainMethodType(type) != null)
					return type;
			}
		} catch (JavaModelException e)
		{
			log(e);
		}
		return null;
	}

	/** The type itself when it has a public static void main(String[]), else null. */
	public static IType getMainMethodType(IType type)
	{
		try
		{
			for (IMethod method : type.getMethods())
			{
				// getReturnType gives a type signature, in which "V" stands for void.
				if ("main".equals(method.getElementName()) && "V".equals(method.getReturnType())	//$NON-NLS-1$ //$NON-NLS-2$
						&& Flags.isStatic(method.getFlags()) && Flags.isPublic(method.getFlags()))
				{
					String[] params = method.getParameterTypes();
					// Signature.toString turns both "[QString;" and "[Ljava.lang.String;" into
					// names whose simple form is "String[]".
					if (params.length == 1 && "String[]".equals(Signature.getSimpleName(Signature.toString(params[0]))))	//$NON-NLS-1$
						return type;
				}
			}
		} catch (JavaModelException e)
		{
			log(e);
		}
		return null;
	}

	/**
	 * The main type of the Java class generated from the COBOL file: the compilation unit in the
	 * project's source folders whose name is the COBOL file's base name (case ignored), or null.
	 */
	public static IType getMainTypeFromCobolFile(IResource cobolFile)
	{
		if (cobolFile == null)
			return null;
		String base = cobolFile.getName();
		if (base.lastIndexOf('.') > 0)
			base = base.substring(0, base.lastIndexOf('.'));
		// The base name is put into a form a Java class name can take, so "PAY-ROLL.cbl" gives
		// "PAY_ROLL". A name like ".cbl", whose only dot comes first, keeps its whole text.
		base = base.replace('-', '_');
		IJavaProject jp = JavaCore.create(cobolFile.getProject());
		try
		{
			for (IPackageFragmentRoot root : jp.getPackageFragmentRoots())
			{
				if (root.getKind() != IPackageFragmentRoot.K_SOURCE)
					continue;
				for (IJavaElement child : root.getChildren())
				{
					for (ICompilationUnit cu : ((IPackageFragment) child).getCompilationUnits())
					{
						String cuName = cu.getElementName();
						// Compilation units end in ".java", so cutting those five characters turns
						// "PAY_ROLL.java" into "PAY_ROLL".
						cuName = cuName.substring(0, cuName.length() - ".java".length());	//$NON-NLS-1$
						if (cuName.equalsIgnoreCase(base))
						{
							IType type = getMainMethodType(cu);
							// A unit with the right name but no main method does not end the
							// search; later packages and source roots are still tried.
							if (type != null)
								return type;
						}
					}
				}
			}
		} catch (JavaModelException e)
		{
			log(e);
		}
		return null;
	}

}
