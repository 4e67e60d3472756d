package com.welbenex.ecd.debug.core;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.utils.SMAPReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * Central access point for COBOL debug model elements, such as breakpoints,
 * debug targets and threads.
 * 
 */
public class CDIDebugModel {
	/**
	 * Tag used as the prefix of debug trace messages from this class.
	 */
	private static final String PGM = "CDIDebugModel";
	/**
	 * Maximum number of cached SMAP readers; when the cache is full, the entry at the end is
	 * evicted before a new one is added.
	 */
	private static final int	CACHE_SIZE	= 10;
	/**
	 * Parallel lists: the index of a path here is the index of its reader in smapReaderCache.
	 * Every add and remove must touch both lists at the same position. Both lists are created
	 * lazily on the first lookup.
	 */
	private static ArrayList<String>	smapPathCache	= null;
	private static ArrayList<SMAPReader>	smapReaderCache	= null;
	public final static String	HCI_PACKAGE						= "com.welbenex.";

	/**
	 * Returns the plug-in identifier of the COBOL Debug Support
	 *
	 * @return plug-in identifier of the COBOL Debug Support
	 */
	public static String getPluginIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	/**
	 * Creates and returns a new COBOL line breakpoint for the given resource
	 * and Java line breakpoint.
	 * 
	 * @param resource
	 *            to set the breakpoint on
	 * @param breakpoint
	 *            the underlying Java breakpoint
	 * @return a new line breakpoint
	 * @throws CoreException
	 *             if an exception occurs creating the breakpoint
	 */
	public static ICobolLineBreakpoint createLineBreakpoint(IResource resource, IJavaLineBreakpoint breakpoint) throws CoreException {
		return new CobolLineBreakpoint(resource, breakpoint);
	}

	/**
	 * Returns the existing COBOL breakpoint that references the given Java line
	 * breakpoint, or <code>null</code> if there is none.
	 * 
	 * @param breakpoint
	 *            underlying Java breakpoint
	 * @return ICobolLineBreakpoint
	 */
	public static ICobolLineBreakpoint getExistingCobolBreakpoint(IJavaLineBreakpoint breakpoint) {
		// find a breakpoint that corresponds to the given java breakpoint
		IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(getPluginIdentifier());
		if (breakpoints != null) {
			for (int i = 0; i < breakpoints.length; i++) {
				IBreakpoint cobolBreakpoint = breakpoints[i];
				if (cobolBreakpoint instanceof ICobolLineBreakpoint) {
					try {
						// The match is by identity, not equals, so only the same Java breakpoint
						// instance is found.
						if (((ICobolLineBreakpoint) cobolBreakpoint).getJavaLineBreakpoint() == breakpoint) { return (ICobolLineBreakpoint) cobolBreakpoint; }
					}
					catch (CoreException e) {/* ignore */}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the IResource for the specified JDT stack frame.
	 * 
	 * @param stackFrame
	 *            IJavaStackFrame
	 * @return IResource
	 */
	private static IResource getJavaResource(IJavaStackFrame stackFrame) {
		// Debug tracing only; it has no effect on the lookup.
		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".getJavaResource(): Start. stackFrame=" + stackFrame + ". ");
		ILaunch launch = stackFrame.getLaunch();
		if (launch == null) { return null; }

		ISourceLocator sl = launch.getSourceLocator();
		if (sl == null) { return null; }
		Object sourceElement = sl.getSourceElement(stackFrame);
		// Compilation units are mapped to their workspace resource. Any failure there yields null,
		// as when the frame has no launch or no locator.
		if (sourceElement instanceof ICompilationUnit) {
			try {
				IResource resource = ((ICompilationUnit) sourceElement).getCorrespondingResource();
				if (CobolCore.debugMode)
					CobolCore.debug(	PGM + ".getJavaResource(): (sourceElement instanceof ICompilationUnit). stackFrame=" + stackFrame
															+ ". resource.getName()=" + resource.getName());
				return resource;
			}
			catch (Exception e) {
				return null;
			}
		}
		else if (sourceElement instanceof IResource) { return (IResource) sourceElement; }
		return null;
	}

	/**
	 * Returns the full absolute path to the SMAP file.
	 * 
	 * @param IResource
	 *            resource - Java resource associated with the SMAP file.
	 * @return String
	 */
	public static String getSMAPSourcePath(IResource resource) {
		String sourcePath = null;

		if (resource == null) { return sourcePath; }

		try {
			// The SMAP file sits beside the Java resource with ".smap" appended. For example,
			// /proj/src/A.java maps to /proj/src/A.java.smap.
			IPath smapPath = new Path(resource.getFullPath().toString() + ".smap");
			IFile smapFile = resource.getProject().getWorkspace().getRoot().getFile(smapPath);

			// Returns a filesystem path only if the SMAP file exists in the workspace; otherwise
			// the result is null.
			if (smapFile != null && smapFile.exists()) {
				sourcePath = URIUtil.toPath(smapFile.getLocationURI()).toOSString();
			}
		}
		catch (Exception e) {
			sourcePath = null;
		}

		return sourcePath;
	}

	/**
	 * Returns the full absolute path to the SMAP file associated with the
	 * specified compilation unit.
	 * 
	 * @param cu
	 *            JDT compilation unit
	 * @return the path to the SMAP file associated with the specified compilation unit.
	 */
	public static String getSMAPSourcePath(ICompilationUnit cu) {

		String sourcePath = null;
		if (cu == null) { return sourcePath; }

		try {
			sourcePath = getSMAPSourcePath(cu.getCorrespondingResource());
		}
		catch (JavaModelException e) {
		}
		return sourcePath;
	}

	/**
	 * Returns the full absolute path to the SMAP file associated with the active
	 * frame.
	 * 
	 * @param jframe
	 *            JDT frame
	 * @return the path to the SMAP file associated with the specified type.
	 */
	public static String getSMAPSourcePath(IJavaStackFrame jframe) {

		String sourcePath = null;
		if (jframe == null) { return sourcePath; }

		// Null propagates if the frame's resource cannot be found.
		sourcePath = getSMAPSourcePath(getJavaResource(jframe));
		return sourcePath;
	}

	/**
	 * Cache SMAPREader objects
	 * 
	 * @param String
	 *            sourcePath - Path to the SMAP File
	 * @return SMAPReader
	 */
	private static SMAPReader getSMAPReader(String sourcePath) {

		// Lookup cache with a move-to-front rule. A hit past the midpoint (index > 5 when
		// CACHE_SIZE is 10) moves to the front, and new entries go at the end. This keeps
		// frequently used readers away from the eviction slot.
		if (sourcePath == null) { return null; }

		int size = 0;

		SMAPReader smapReader = null;
		if (smapPathCache == null) {
			smapPathCache = new ArrayList<String>();
			smapReaderCache = new ArrayList<SMAPReader>();
		}
		else {
			size = smapPathCache.size();
			if (size > 0) {
				int index = smapPathCache.indexOf(sourcePath);
				if (index >= 0) {
					smapReader = smapReaderCache.get(index);
					File file = new File(sourcePath);
					// A reader is reused only while the file's modification time equals the one it
					// recorded. Otherwise the reader is rebuilt, and on a read failure both list
					// entries are already gone and null is returned.
					if (file.lastModified() != smapReader.getLastModified()) {
						// Timestamp changed, need to rebuild reader objects
						smapPathCache.remove(index);
						smapReaderCache.remove(index);
						try {
							smapReader = new SMAPReader(sourcePath);
							if (index > (CACHE_SIZE / 2)) {// If found more than half way into cache, Put at top of cache.
								smapPathCache.add(0, sourcePath);
								smapReaderCache.add(0, smapReader);
							}
							else { // put in same place in cache
								smapPathCache.add(index, sourcePath);
								smapReaderCache.add(index, smapReader);
							}
						}
						catch (FileNotFoundException e) {
							return null;
						}
						catch (IOException e) {
							return null;
						}
					}
					else if (index > (CACHE_SIZE / 2)) {// If found more than half way into cache, Put at top of cache.
						smapPathCache.remove(index);
						smapReaderCache.remove(index);

						smapPathCache.add(0, sourcePath);
						smapReaderCache.add(0, smapReader);
					}
					return smapReader;
				}
			}
		}

		// The miss path is reached with size 0 when the cache was just created or is empty. The
		// last slot is dropped only when exactly CACHE_SIZE entries exist, so the cache never
		// exceeds 10.
		if (size == CACHE_SIZE) {
			// Cache is full, eliminate last entry.
			size--;
			smapPathCache.remove(size);
			smapReaderCache.remove(size);
		}
		try {
			// The new entry is added to the lists only after the reader is built successfully, so
			// a failed read leaves the lists aligned.
			smapReader = new SMAPReader(sourcePath);
			// Add at the end of the cache
			smapPathCache.add(sourcePath);
			smapReaderCache.add(smapReader);
			return smapReader;
		}
		catch (FileNotFoundException e) {
			return null;
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Retrieves the entry line number associated with inMappedLine. It uses the
	 * given SMAP reader to find the values.
	 * 
	 * @param smapReader
	 *            SMAPReader - Reader of the SMAP file
	 * @param inMappedLine
	 *            int - Line number to retrieve the mapping for
	 * @return int[] - the reverse mapped line; returns null if no mapping is found.
	 * 
	 */
	private static int[] getReverseMappedLine(SMAPReader smapReader, int inMappedLine) {

		if (smapReader == null) { return null; }

		// All SMAP lookups in this class use the "COBOL" stratum.
		int retLineArray[] = smapReader.getReverseMappedLine("COBOL", inMappedLine);

		return retLineArray;
	}

	/**
	 * Retrieves the SMAP line numbers for fileId and inputLine. It uses the given
	 * SMAP reader to find the values.
	 * 
	 * @param smapReader
	 *            SMAPReader - Reader of the SMAP file
	 * @param fileId
	 *            int - File id of file being mapped
	 * @param inputLine
	 *            int - Line to be mapped
	 * @return int[] - the mapped line; returns null if no entry found
	 * 
	 */
	private static int[] getMappedLine(SMAPReader smapReader, int fileId, int inputLine) {

		if (smapReader == null) { return null; }

		int retLineArray[] = null;
		retLineArray = smapReader.getMappedLine("COBOL", fileId, inputLine);

		return retLineArray;
	}

	public static int[] getMappedLine(IResource sourceRes, ICompilationUnit cu, int jLine) {
		if (cu == null || sourceRes == null) return null;

		String sourcePath = getSMAPSourcePath(cu);
		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return null; }

		IResource modResource = sourceRes;
		// The file id is resolved from the OS path of the COBOL source, so it must match how that
		// path was recorded in the SMAP.
		int fileId = smapReader.getFileId("COBOL", URIUtil.toPath(modResource.getLocationURI()).toOSString());

		return getMappedLine(smapReader, fileId, jLine);
	}

	public static boolean hasSmapLinesEntries(IResource sourceRes, ICompilationUnit cu) {
		if (cu == null || sourceRes == null) return false;

		String sourcePath = getSMAPSourcePath(cu);
		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return false; }

		IResource modResource = sourceRes;
		int fileId = smapReader.getFileId("COBOL", URIUtil.toPath(modResource.getLocationURI()).toOSString());
		// Whether there are any SmapLines entries for this file
		return smapReader.hasSmapLinesEntries("COBOL", fileId);
	}

	public static int[] getReverseMappedLine(IResource resource, int jLine) {
		if (resource == null) return null;

		String sourcePath = getSMAPSourcePath(resource);
		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) return null;
		return getReverseMappedLine(smapReader, jLine);
	}

	/**
	 * Retrieves entry line number associated with a J line.
	 * 
	 * @param ICobolStackFrame
	 *            cstack
	 * @return int[] - the COBOL line mapping; returns null if no mapping is found.
	 * 
	 */
	public static int[] getReverseMappedLine(ICobolStackFrame cstack) {
		if (cstack == null) { return null; }
		// Uses the frame's own SMAP path rather than deriving one from its resource.
		return getReverseMappedLine(cstack.getJavaStackFrame(), cstack.getSMAPSourcePath());
	}

	/**
	 * Retrieves entry line number associated with a J line.
	 * 
	 * @param IJavaStackFrame
	 *            jstack
	 * @return int[] - the COBOL line mapping; returns null if no mapping is found.
	 * 
	 */
	public static int[] getReverseMappedLine(IJavaStackFrame jstack) {
		if (jstack == null) { return null; }
		return getReverseMappedLine(jstack, getSMAPSourcePath(jstack));
	}

	/**
	 * Retrieves entry line number associated with a J line.
	 * 
	 * @param ICobolStackFrame
	 *            cstack
	 * @param smapPath
	 *            the smap file path
	 * @return int[] - the COBOL line mapping; returns null if no mapping is found.
	 * 
	 */
	public static int[] getReverseMappedLine(ICobolStackFrame cstack, String smapPath) {
		if (cstack == null) { return null; }
		return getReverseMappedLine(cstack.getJavaStackFrame(), smapPath);
	}

	public static String getSourceFileName(String sourcePath) {
		if (sourcePath == null) { return null; }

		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return null; }

		return smapReader.getSourceFileName();
	}

	/**
	 * Retrieves Cobol line number associated with a J line.
	 * 
	 * @param IJavaStackFrame
	 *            jstack
	 * @param sourcePath -
	 *          Path to SMAP file
	 * @return int[] - the COBOL line mapping; returns null if no mapping is found.
	 * 
	 */
	public static int[] getReverseMappedLine(IJavaStackFrame jstack, String sourcePath) {

		if (sourcePath == null) { return null; }

		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return null; }
		int jLine = 0;
		try {
			// The current line of the Java frame is the input to the reverse mapping; a debugger
			// failure gives null.
			jLine = jstack.getLineNumber();
		}
		catch (DebugException e) {
			return null;
		}
		return getReverseMappedLine(smapReader, jLine);

	}

	/**
	 * Retrieves Copy and Replace information  associated with a file id.
	 * 
	 * @param IJavaStackFrame
	 *            jstack
	 * @param sourcePath -
	 *          Path to SMAP file
	 * @param fileId -
	 * 					File Id
	 * @return String - Copy and Replace information
	 * 
	 */
	public static String getCopyReplaceInfo(IJavaStackFrame jstack, String sourcePath, int fileId) {
		
		if (sourcePath == null) { return null; }

		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return null; }

		return smapReader.getCopyReplString(fileId);
	}

	/**
	 * Retrieves associated COBOL line number for specified jLine . It uses the
	 * SMAP file data associated with stratum to find the values.
	 * 
	 * @param IJavaStackFrame
	 *            jstack
	 * @param sourcePath -
	 *          Path to SMAP file
	 * @param jLine -
	 *          Line to be mapped
	 * @return int[] - the COBOL line mapping; returns null if no mapping is found.
	 * 
	 */
	public static int[] getReverseMappedExceptionLine(IJavaStackFrame jstack, String sourcePath, int jLine) {

		if (sourcePath == null) { return null; }

		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return null; }

		return getReverseMappedLine(smapReader, jLine);
	}

	/**
	 * Retrieves the resource that represents the source file associated with
	 * fileId. It uses the given SMAP reader to find the corresponding source
	 * file, looking in the launch's debug source folders first.
	 * 
	 * 
	 * @param smapReader
	 *            Reader of the SMAP file
	 * @param launch
	 *            the launch
	 * @param fileId -
	 *            COBOL file Id
	 * @return IResource
	 * 
	 */
	private static IResource getSourceResource(SMAPReader smapReader, ILaunch launch, int fileId) {
		if (smapReader == null) { return null; }

		IResource resource = null;
		String filePath = smapReader.getFilePath("COBOL", fileId);
		if (filePath == null) { return null; }

		// look in debug source folders first
		String debugSrcFolders = launch.getAttribute("DEBUG_SRC_FOLDERS");
		if (debugSrcFolders != null) {
			// Strip off the path
			int slashPos = filePath.indexOf('/');
			char pathSep;
			// The separator is '/' if the SMAP path contains one, else '\'. The same separator is
			// used to join the candidate folder paths.
			if (slashPos != -1)
				pathSep = '/';
			else
				pathSep = '\\';

			int offset;
			String fileNameExt;
			if ((offset = filePath.lastIndexOf(pathSep)) != -1)
				fileNameExt = filePath.substring(offset + 1);
			else
				fileNameExt = filePath;
			String[] dirArray = debugSrcFolders.split(";");
			for (String dir : dirArray) {
				File testFile = new File(dir + pathSep + fileNameExt);
				if (testFile.isFile() && testFile.exists()) {
					filePath = dir + pathSep + fileNameExt;
					break;
				}
			}
		}
		IPath path = new Path(filePath);
		// Relative paths are never resolved and return null. Absolute paths try, in order, the
		// location lookup, then linked locations (first match), then a workspace-relative file
		// that must exist.
		if (path.isAbsolute()) {
			resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(path);
			if (resource == null) {
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(URIUtil.toURI(path));
				if (files.length == 0) {
					resource = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
					if (!resource.exists()) return null;
				}
				else
					resource = files[0];
			}
		}

		return resource;
	}

	/**
	 * Retrieves the resource that represents the source file associated with
	 * fileId. It uses the SMAP file data associated with the stack frame to find
	 * the corresponding source file.
	 * 
	 * @param ICobolStackFrame
	 *            cstack
	 * @param fileId
	 *            COBOL file Id
	 * @return IResource
	 * 
	 */
	private static IResource getSourceResource(ICobolStackFrame cstack, int fileId) {

		if (cstack == null) { return null; }

		SMAPReader smapReader = getSMAPReader(cstack.getSMAPSourcePath());
		if (smapReader == null) { return null; }
		return getSourceResource(smapReader, cstack.getLaunch(), fileId);
	}

	public static IResource getSourceResource(ICobolStackFrame cstack) {

		if (cstack == null) { return null; }

		int fileId = 0;
		try {
			fileId = cstack.getFileId();
		}
		catch (DebugException e) {
			return null;
		}
		return getSourceResource(cstack, fileId);
	}

	public static Object getExternalSourceResource(ICobolStackFrame cstack) {
		Object externSourceFile = null;
		if (cstack == null) { return null; }

		int fileId = 0;
		try {
			fileId = cstack.getFileId();
		}
		catch (DebugException e) {
			return null;

		}
		SMAPReader smapReader = getSMAPReader(cstack.getSMAPSourcePath());
		if (smapReader == null) { return null; }

		String filePathName = smapReader.getFilePath("COBOL", fileId);
		if (filePathName == null) { return null; }

		IPath path = new Path(filePathName);
		// Returns a local file store instead of a workspace resource, so sources outside the
		// workspace can still be opened.
		externSourceFile = EFS.getLocalFileSystem().getStore(path);

		return externSourceFile;
	}
	/**
	 * Retrieves the current line number associated with an inline perform. It uses the
	 * SMAP file data associated with type to find
	 * the corresponding source file and information.
	 * 
	 * @param cLine int - current line from stack frame
	 * @param sourcePath String - path to smap file
	 * @return int  - the end line for the current inline perform indicated by cLine
	 *                get last end end inline perform entry. This will be the end line
	 *                if nested inline performs
	 * 
	 */
	public static int getCobolEndInLinePerform(int cLine, String sourcePath) {

		// -1 signals that there is no SMAP path or reader.
		if (sourcePath == null) { return -1; }

		SMAPReader smapReader = getSMAPReader(sourcePath);
		if (smapReader == null) { return -1; }
		
		return smapReader.getCobolEndInLinePerform("COBOL", cLine);
	}

}
