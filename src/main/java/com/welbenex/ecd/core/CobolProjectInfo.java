/*
 * Keeps, per project, three maps between file paths: from a copyfile to the sources that include
 * it, from a source to its copyfiles, and from a source to the Java files generated from it. The
 * maps are filled lazily from a serialized file in the project folder on the first read or write,
 * and any change marks them dirty. saveTables then writes all three back, in the same order
 * loadTables reads them. Keys and array elements are absolute OS path strings made by
 * getResourceString, and getResource turns such a string back into a workspace resource.
 */
package com.welbenex.ecd.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CobolProjectInfo {
	
	/**
	 * Stored directly in the project's folder on disk; it holds the three tables as serialized
	 * objects, one after another.
	 */
	private static final String PROJECT_INFO_FILENAME = ".ecobol_project";
    
    /**
     * Copyfile path to the source paths that include it; getCopyFileLastCompileSrc treats the last
     * element as the most recently added source.
     */
    private Hashtable<String, String[]> copyfileToSourcesTable ;
    
    /**
     * Source path to the copyfile paths it includes. It is kept separately from the reverse table,
     * so changing one table never updates the other.
     */
    private Hashtable<String, String[]> sourceToCopyfilesTable;

    /**
     * Source path to generated Java paths. Its key set is what isSourceInProject and
     * getProgramsInProject treat as the programs of the project.
     */
    private Hashtable<String, String[]> sourceToJavafilesTable;
    
	private IProject project;

	/**
	 * Becomes true only after a successful read or when no file exists yet. While it is false the
	 * tables may be null, and every accessor calls loadTables again.
	 */
	private boolean tablesLoaded = false;
	/**
	 * Dirty flag set by every mutator and cleared by saveTables; a save writes only when it is
	 * set.
	 */
	private boolean changed=false;

	private static void debug(String s) {
		if (CobolCore.debugMode) {
			CobolCore.debug("CobolProjectInfo: " + s);
		}
	}

	/**
	 * Open an object stream that only resolves the types written by saveTables().
	 */
	private static ObjectInputStream openTablesStream(InputStream in) throws IOException {
		// resolveClass runs before any object in the stream is built. Any class other than
		// Hashtable, String or String[] makes it throw InvalidClassException, and loadTables
		// catches that.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!Hashtable.class.getName().equals(name)
						&& !String.class.getName().equals(name)
						&& !String[].class.getName().equals(name)) {
					throw new InvalidClassException(name, "Unexpected class in project info file");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Nothing is read here; the tables stay unloaded until the first accessor needs them.
	 */
	public CobolProjectInfo(IProject _prj) {
		if (CobolCore.debugMode) {
			debug("CobolProjectInfo() constructor. Start. ");
		}
		project = _prj;
	}
	/**
	 * Read ojbect stream into tables.
	 * @param prjFileObjectInputStream
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void readObjectToTables(ObjectInputStream prjFileObjectInputStream)
		throws ClassNotFoundException, IOException {

		// Read order must match the write order in saveTables; a file holding something other than
		// the expected tables fails the casts, and loadTables catches the error.
		copyfileToSourcesTable = (Hashtable<String,String[]>)prjFileObjectInputStream.readObject();
		sourceToCopyfilesTable = (Hashtable<String,String[]>)prjFileObjectInputStream.readObject();
		sourceToJavafilesTable = (Hashtable<String,String[]>)prjFileObjectInputStream.readObject();
	}
	/**
	 * Load the tables from the persisted objects file.
	 */
	private void loadTables() {
		IFile iFile = null;
		IPath ipath = null;

		if (CobolCore.debugMode) {
			debug("loadTables(): project=" + project + ". tablesLoaded="
					+ tablesLoaded + ". copyfileToSourcesTable= "
					+ copyfileToSourcesTable
					+ ".");
		}

		// Makes repeated calls cheap, because every accessor calls this guard first.
		if ((project == null) || (tablesLoaded)) {
			return;
		}

		try {

			 // The location URI is turned into a local file path, so the info file lives on disk
			 // beside the project's contents.
			 ipath = URIUtil.toPath(project.getLocationURI());
			
			ipath = ipath.append(PROJECT_INFO_FILENAME);
			File prjFile = ipath.toFile();

			if (CobolCore.debugMode) {
				debug(" loadTables(): path=" + ipath.toString() + ". file="
						+ prjFile + ". ");
			}

			// A missing file counts as loaded with empty tables. The file is written only after a
			// later change and saveTables.
			if (!prjFile.exists()) {
				copyfileToSourcesTable = new Hashtable<String, String[]>();
				sourceToCopyfilesTable = new Hashtable<String, String[]>();
				sourceToJavafilesTable = new Hashtable<String, String[]>();
				tablesLoaded = true;
				return;
			}

			ObjectInputStream prjFileObjectInputStream = openTablesStream(new FileInputStream(prjFile));

			try {
				readObjectToTables(prjFileObjectInputStream);
				// Set before the refresh, so a failed refresh still leaves the tables counted as
				// loaded.
				tablesLoaded = true;
				try {
					// Refreshes only this one file (DEPTH_ZERO), so the workspace model matches
					// what is on disk.
					iFile = project.getWorkspace().getRoot()
							.getFileForLocation(ipath);
					if (iFile != null)
						iFile.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (CoreException e1) {
					CobolCore.log(e1);
				}
			} finally {
				try {
					prjFileObjectInputStream.close();
				} catch (IOException e) {
					/* ignore */
				}
			}
		} catch (Exception ex) {
			CobolCore.log(ex);
		}
	}
	/**
	 * Save the tables to a persisted objects file
	 */
	public void saveTables() {
		
		if (CobolCore.debugMode) {
			debug("Called saveTables(): project=" + project
					+ ". tablesLoaded=" + tablesLoaded + ". changed="
					+ changed + ".");
		}
		
		// Both conditions are needed: unloaded tables may be null, and unchanged tables need no
		// write.
		if ((tablesLoaded) && (changed)) {

			File prjFile = null;
			IPath ipath = null;

			try {
				ipath = URIUtil.toPath(project.getLocationURI());
				ipath = ipath.append(PROJECT_INFO_FILENAME);
				prjFile = ipath.toFile();

				// FileOutputStream replaces any existing file with the new contents.
				ObjectOutputStream prjFileObjectOutputStream = new ObjectOutputStream(new FileOutputStream(prjFile));
				try {
					
					// The order here is the order readObjectToTables expects.
					prjFileObjectOutputStream.writeObject(copyfileToSourcesTable);
					prjFileObjectOutputStream.writeObject(sourceToCopyfilesTable);
					prjFileObjectOutputStream.writeObject(sourceToJavafilesTable);
					prjFileObjectOutputStream.flush();

				} finally {
					try {
						prjFileObjectOutputStream.close();
					} catch (IOException e) {
						/* ignore */
					}
				}
			} catch (Exception ex) {
				CobolCore.log(ex);
			}
			// Cleared after the attempt, so another save does nothing until the next change.
			changed = false;
		}
	}

	/**
	 * Does not load first. If the tables were never loaded this is a no-op; otherwise the next
	 * save writes three empty tables.
	 */
	public void clearTables() {
		if (!tablesLoaded)
			return;
		copyfileToSourcesTable.clear();
		sourceToCopyfilesTable.clear();
		sourceToJavafilesTable.clear();
		changed = true;
	}
	
	/**
	 * Produces the key form used in every table, the OS-specific absolute path of the resource. It
	 * returns null for a null resource or when the location cannot be converted.
	 */
	public String getResourceString(IResource resource) {
		if (resource  == null) return null;
		try {
			return URIUtil.toPath(resource.getLocationURI()).toOSString();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * An empty array gives null, not an empty array. For example, setCopyfileSources(x, new
	 * IResource[0]) gets null here and removes x's entry.
	 */
	public String[] getResourceStrings(IResource[] resources) {
		if (resources == null) return null;
		int n= resources.length;
		if (n==0) return null;
		String[] ret = new String[n];
		for(int i=0; i< ret.length; i++) {
			ret[i] = getResourceString(resources[i]);
		}
		return ret;
	}
	
	/**
	 * Tries the file at that location first, then searches by URI and takes the first match. If
	 * neither finds a file, it returns the workspace root rather than null.
	 */
	public IResource getResource(String osStr) {
		if (osStr==null) return null;
		IPath p = new Path(osStr);
		IFile f = project.getWorkspace().getRoot().getFileForLocation(p);
		
		if (f==null) {
			  URI fileURI = new File( osStr ).toURI();
			  IFile [] ff =org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI( fileURI );
			  if (ff != null && ff.length>0) 
				  f = ff[0];
			  else {
				  return ResourcesPlugin.getWorkspace().getRoot();
			  }			  
		}
		return f;

	}
	
	/**
	 * Same null-for-empty rule as getResourceStrings; each element is resolved on its own through
	 * getResource.
	 */
	public IResource[] getResources(String[] oss) {
		if (oss == null) return null;
		int n= oss.length;
		if (n==0) return null;
		
		IResource[] ret = new IResource[n];
		for(int i=0; i< ret.length; i++) {
			ret[i] = getResource(oss[i]);
		}
		return ret;
	}
	/**
	 * Builds a new array one element longer and never checks for duplicates. For example,
	 * append(null, "a") gives {"a"}, and append({"a"}, "a") gives {"a","a"}.
	 */
	private String[] append(String[] _fs, String _f) {
		if (_fs == null) return new String[] { _f };

			int n = _fs.length;
			String[] newFs = new String[n + 1];
			if (n > 0) System.arraycopy(_fs, 0, newFs, 0, n);
			newFs[n] = _f;
	
			return newFs;
		
	}


	public IResource[] getCopyfileSources(IResource copyFile) {
		
		if (CobolCore.debugMode)
			debug("getCopyfileSources(IResource copyFile): copyFile=" + copyFile);
	
		return getCopyfileSources(getResourceString(copyFile));
	}
	
	/**
	 * Paths that no longer map to a workspace file come back as the workspace root.
	 */
	public IResource[] getCopyfileSources(String copyFile) {
		
		if (CobolCore.debugMode)
			debug("getCopyfileSources(String copyFile): copyFile=" + copyFile);
	
		return getResources(getCopyfileSourcesAsStrings(copyFile));
	}

	
	public String[] getCopyfileSourcesAsStrings(IResource copyFile) {
		
		if (CobolCore.debugMode)
			debug("getCopyfileSourcesAsStrings(IResource copyFile): ");;
	
		return getCopyfileSourcesAsStrings(getResourceString(copyFile));	
	}
	

	/**
	 * Lookup is by exact path string. It returns null when loading failed or when the copyfile has
	 * no entry.
	 */
	public  String[] getCopyfileSourcesAsStrings(String copyFile) {
		if (CobolCore.debugMode) {
			debug("getCopyfileSourcesAsStrings(String copyFile): copyFile="
					+ copyFile + ". tablesLoaded="
					+ tablesLoaded + ". copyfileToSourcesTable="
					+ copyfileToSourcesTable + ". ");
		}
		if (!tablesLoaded) loadTables();
		if (copyfileToSourcesTable == null) return null;
		String[] result = copyfileToSourcesTable.get(copyFile);

		if (CobolCore.debugMode) {
			debug("getCopyfileSourcesAsStrings(String copyFile): result="
					+ CobolCore.arrayToString(result) + ". ");
		}
		return result;
	}
	
	/**
	 * Returns the last source appended by addCopyfileSource, or an empty string when the copyfile
	 * has no sources.
	 */
	public String getCopyFileLastCompileSrc(String copyFile) {
		if (!tablesLoaded) loadTables();
		String[] result = copyfileToSourcesTable.get(copyFile);
		if (result != null && result.length>0) {
			return result[result.length-1];
		}
		return "";								 //$NON-NLS-1$
	}

	/**
	 * Read-modify-write on one key: the current array is fetched, extended by append, and stored
	 * again through setCopyfileSources.
	 */
	public void addCopyfileSource(String copyfileObjectStr, String sourceObjectStr) {
		if (!tablesLoaded) loadTables();
		setCopyfileSources(copyfileObjectStr,
				append(
					copyfileToSourcesTable.get(copyfileObjectStr),
						sourceObjectStr));
	}
	
	public void addCopyfileSource(String copyfileObjectStr, IResource sourceObject) {
		addCopyfileSource(copyfileObjectStr, getResourceString(sourceObject));
	}
	
	public void addCopyfileSource(IResource copyfileObject, IResource sourceObject) {
		addCopyfileSource(getResourceString(copyfileObject), getResourceString(sourceObject));
	}


	/**
	 * A null array removes the key; Hashtable does not accept null values. The dirty flag is set
	 * even when nothing actually changed.
	 */
	public void setCopyfileSources(String copyfileObjectStr, String[] sourceObjectStr) {
		if (!tablesLoaded) loadTables();
		if (CobolCore.debugMode)
			debug("Called setCopyfileSources, copyfile=" + copyfileObjectStr + ". sourceFiles="
					+ CobolCore.arrayToString(sourceObjectStr));
		if (sourceObjectStr == null)
			copyfileToSourcesTable.remove(copyfileObjectStr);
		else
			copyfileToSourcesTable.put(copyfileObjectStr, sourceObjectStr);
		changed = true;
	}
	public void setCopyfileSources(String copyfileObjectStr, IResource[] sourceObject) {
		setCopyfileSources(copyfileObjectStr, getResourceStrings(sourceObject));
	}

	/**
	 * Removes only the first occurrence and returns false when the source is null, missing, or the
	 * copyfile has no entry. For example, with {"a","b","c"}, removing "b" finds i=1 and copies
	 * {"a"} and then {"c"} to give {"a","c"}. Removing the only element deletes the key.
	 */
	public boolean removeCopyfileSource(String copyfileObjectStr, String sourceObjectStr) {

		if (CobolCore.debugMode)
			debug("removeCopyfileSource(String copyfile, String sourceFile): copyfile="
							+ copyfileObjectStr + ". sourceFile=" + sourceObjectStr  + ".");

		if (sourceObjectStr == null)
			return false;
		String[] sourceObjectStrs = getCopyfileSourcesAsStrings(copyfileObjectStr);
		if (sourceObjectStrs == null)
			return false;
		int n = sourceObjectStrs.length;
		if (n == 0)
			return false;

		int i;

		for (i = 0; i < n; i++) {
			if (sourceObjectStr.equals(sourceObjectStrs[i]))
				break;
		}
		if (i == n)
			return false;

		if (n == 1) {
			setCopyfileSources(copyfileObjectStr, (String[])null);
		} else {
			String[] ret = new String[n - 1];

			// The guards skip zero-length copies when the match is the first element or the last.
			if (i > 0)
				System.arraycopy(sourceObjectStrs, 0, ret, 0, i);
			if (i < n - 1)
				System.arraycopy(sourceObjectStrs, i + 1, ret, i, n - i - 1);

			setCopyfileSources(copyfileObjectStr, ret);
		}
		return true;
	}

	public boolean removeCopyfileSource(String copyfileObjectStr, IResource sourceObject) {
		boolean ret = removeCopyfileSource(copyfileObjectStr, getResourceString(sourceObject));
		if (CobolCore.debugMode)
			debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = "
							+ ret);
		return ret;
	}
	
	public boolean removeCopyfileSource(IResource copyfileObject, IResource sourceObject) {
		boolean ret = removeCopyfileSource( getResourceString(copyfileObject) , getResourceString(sourceObject));
		if (CobolCore.debugMode)
			debug("removeCopyfileSource(String copyfile, IResource sourceFile): did removed = "
							+ ret);
		return ret;
	}
	

	public String[] getSourceCopyfiles(IResource sourceObject) {

		 
		String[] ret = getSourceCopyfiles(getResourceString(sourceObject));
		if (CobolCore.debugMode)
			debug("getSourceCopyfiles(IResource sourceFile): SourceCopyfiles="
							+ CobolCore.arrayToString(ret) + ".");
		return ret;
	}
	
	
	/**
	 * Membership is decided by the generated-Java table, so a source with copyfiles but no
	 * recorded targets is not in the project.
	 */
	public boolean isSourceInProject(String sourceFile) {
		if (!tablesLoaded)
			loadTables();

		if (sourceToJavafilesTable != null) {
			return sourceToJavafilesTable.containsKey(sourceFile);
		} else {
			return false;
		}
	}
	/**
	 * Returns true when prg and prgf are the same string, without loading. Otherwise it checks
	 * whether prgf is listed as a source of copyfile prg. prg must not be null.
	 */
	public boolean isSourceofProg(String prg, String prgf) {
		if (prg.equals(prgf)) {
			return true;
		}
		
		if (!tablesLoaded)
			loadTables();

		String []ret;
		if (copyfileToSourcesTable != null) {
			ret =  copyfileToSourcesTable.get(prg);
			if (ret == null) return false;
			for (String s: ret) {
				if (s.equals(prgf)) {
					return true;
				}
			}
		}

		return false;

	}
	/**
	 * The order follows Hashtable key iteration, which is unspecified. An empty array is returned
	 * when the tables could not be loaded.
	 */
	public String[] getProgramsInProject() {
		if (!tablesLoaded)
			loadTables();

		if (sourceToJavafilesTable != null) {
			Set<String> sourceFiles = sourceToJavafilesTable.keySet();
			String [] strs = new String[0];
			return sourceFiles.toArray(strs);
		} else {
			return new String[0];
		}
	}
	
	public String[] getSourceCopyfiles(String sourceFile) {
		String[] ret;
		if (!tablesLoaded)
			loadTables();

		if (CobolCore.debugMode)
			debug("getSourceCopyfiles(String sourceFile): sourceToCopyfilesTable="
							+ sourceToCopyfilesTable + ". tablesLoaded="
							+ tablesLoaded + ". sourceFile=" + sourceFile);

		if (sourceToCopyfilesTable != null)
			ret = sourceToCopyfilesTable.get(sourceFile);
		else
			ret = null;

		if (CobolCore.debugMode)
			debug("getSourceCopyfiles(String sourceFile): sourceFile=" + sourceFile+ ". SourceCopyfiles scf="
							+ CobolCore.arrayToString(ret) + ". tablesLoaded=" + tablesLoaded);

		return ret;
	}

	/**
	 * @param sourceFile
	 * @param copyfile
	 */
	public void addSourceCopyfile(String sourceFile, String copyfile) {

		if (CobolCore.debugMode)
			debug("addSourceCopyfile(String sourceFile, String copyfile): copyfile=" + copyfile
							+ ". sourceFile=" + sourceFile + ".");

		if (!tablesLoaded) loadTables();
		// Updates only the source-to-copyfile table; addCopyfileSource maintains the reverse
		// direction. Duplicates are kept, as in append.
		setSourceCopyfiles(sourceFile,append(sourceToCopyfilesTable.get(sourceFile), copyfile));

	}
	
	public void addSourceCopyfile(IResource sourceFile, String copyfile) {
		addSourceCopyfile(getResourceString(sourceFile),  copyfile) ;
	}
	public void addSourceCopyfile(IResource sourceFile, IResource copyfile) {
		addSourceCopyfile(getResourceString(sourceFile),  getResourceString(copyfile)) ;
	}

	/**
	 * @param sourceFile
	 * @param copyfiles
	 */
	public void setSourceCopyfiles(String sourceFile, String[] copyfiles) {
		if (CobolCore.debugMode)
			debug("setSourceCopyfiles(String sourceFile, String[] copyfiles): sourceFile=" + sourceFile
							+ ". copyfiles=" + CobolCore.arrayToString(copyfiles));
		if (!tablesLoaded)
			loadTables();
		// A null array deletes the source's entry instead of storing null.
		if (copyfiles == null)
			sourceToCopyfilesTable.remove(sourceFile);
		else
			sourceToCopyfilesTable.put(sourceFile, copyfiles);
		changed = true;
	}
	
	public void setSourceCopyfiles(IResource sourceFile, String[] copyfiles) {
		setSourceCopyfiles( getResourceString(sourceFile),  copyfiles );
	}

	/**
	 * @param sourceFile
	 * @param copyfile
	 */
	public boolean removeSourceCopyfile(String sourceFile, String copyfile) {

		if (CobolCore.debugMode)
			debug("removeSourceCopyfile(String sourceFile, String copyfile): sourceFile=" + sourceFile
							+ ". copyfiles=" + copyfile);

		// Same removal algorithm as removeCopyfileSource, applied to the source's copyfile list:
		// the first match is dropped and the key is deleted when it was the last entry.
		if (copyfile == null)			return false;
		String[] oldCopyFiles = getSourceCopyfiles(sourceFile);
		if (oldCopyFiles == null) 		return false;
		int n = oldCopyFiles.length;
		if (n == 0)						return false;
		int i;

		for (i = 0; i < n; i++) {
			if (copyfile.equals(oldCopyFiles[i]))		break;
		}
		if (i == n)									return false;

		if (n == 1) {
			setSourceCopyfiles(sourceFile, (String[]) null);
		} else {
			String[] ret = new String[n - 1];

			if (i > 0) 
				System.arraycopy(oldCopyFiles, 0, ret, 0, i);
			if (i < n-1) 
				System.arraycopy(oldCopyFiles, i+1, ret, i, n-i-1);

			setSourceCopyfiles(sourceFile, ret);
		}
		return true;
	}
	
	public boolean removeSourceCopyfile(IResource sourceFile, String copyfile) {
		return removeSourceCopyfile(getResourceString(sourceFile), copyfile);
	}
	public boolean removeSourceCopyfile(IResource sourceFile, IResource copyfile) {
		return removeSourceCopyfile(getResourceString(sourceFile), getResourceString(copyfile));
	}
	
	
	public String[] getSourceTargets(IResource sourceFile) {
		return getSourceTargets(getResourceString(sourceFile));
	}
	
	/**
	 * @param sourceFile
	 * @return
	 */
	public String[] getSourceTargets(String sourceFile) {
		if (!tablesLoaded) loadTables();
		// Null when the source has no recorded targets.
		String[] ret = sourceToJavafilesTable.get(sourceFile);
		if (CobolCore.debugMode)
			debug("getSourceTargets(String sourceFile): sourceFile=" + sourceFile + ". sjf="
							+ CobolCore.arrayToString(ret));
		return ret;
	}
	/**
	 * @param source
	 * @param javaFile
	 */
	public void addSourceTarget(String source, String javaFile) {
		if (!tablesLoaded) loadTables();
		// Appends one generated Java path to the source's existing list, or starts a new
		// one-element list.
		setSourceTargets(source, append(sourceToJavafilesTable.get(source),  javaFile));
	}
	
	public void addSourceTarget(IResource source, String javaFile) {
		addSourceTarget( getResourceString(source),  javaFile);
	}


	/**
	 * @param sourceFile
	 * @param javaFiles
	 */
	public void setSourceTargets(String sourceFile, String[] javaFiles) {
		if (!tablesLoaded) loadTables();
		// A null array removes the entry, and the source then stops counting as in the project.
		if (javaFiles == null)
			sourceToJavafilesTable.remove(sourceFile);
		else
			sourceToJavafilesTable.put(sourceFile, javaFiles);
		changed = true;
	}
	
	public void setSourceTargets(IResource sourceFile, String[] javaFiles) {
		setSourceTargets(getResourceString(sourceFile) , javaFiles);
	}



	/**
	 * Remove a file from the tables.
	 *
	 * @param resource source file
	 */
	public void removeFromTables(IResource resource) {
		// Called first so the tables are loaded. Each listed copyfile then has this source dropped
		// from its source list before the source's own entries are removed below. Any entry keyed
		// by this resource in the copyfile table is left as is.
		String[] scf = getSourceCopyfiles(resource);

		if (scf != null) {
			for (String copyfile: scf) {
				this.removeCopyfileSource(copyfile, resource);
			}
		}
		sourceToCopyfilesTable.remove(getResourceString(resource));
		sourceToJavafilesTable.remove(getResourceString(resource));
		changed = true;
	}
	
	public IResource getCobolFileResource(IResource javaFile) {
		return getCobolFileResource(getResourceString(javaFile));
	}
	/**
	 * Get the cobol PROGRAM or copybook filename from the converted java file.
	 * If not found, return null.
	 * @param target
	 * @return IResource
	 */
	public IResource getCobolFileResource(String target) {
		if (!tablesLoaded) loadTables();

		// Scans every source's target list and returns the first source whose list contains the
		// exact target string. The result comes from getResource, so a stale source path yields
		// the workspace root. Null is returned only when no source lists the target.
		Enumeration e = sourceToJavafilesTable.keys();
		while (e.hasMoreElements()) {
			String source = (String) e.nextElement();
			String[] targets = getSourceTargets(source);
			if (targets == null)	continue;
			for (String t: targets) {
				if (t.equals(target) ) {
					return getResource(source);
				}
			}
		}
		return null;
	}
	
}
