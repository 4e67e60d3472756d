package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * Debug stack frame implementation for Java programs with COBOL augmentations.
 */
public interface ICobolStackFrame extends IJavaStackFrame {

	/**
	 * Returns the wrapped JDT frame. CDIDebugModel reads this frame's current line and passes it,
	 * with the SMAP at getSMAPSourcePath, to the reverse mapping. getFileId chooses the COBOL
	 * source in that SMAP.
	 */
	IJavaStackFrame getJavaStackFrame();

	/**
	 * Returns the current COBOL thread. 
	 * 
	 * @return CobolThread
	 */
	public ICobolThread getCobolThread();
	/**
	 * Returns the COBOL file identifier. The file identifier is used to map the J 
	 * line number to the COBOL line number.
	 * 
	 * @return int
	 */
	public int getFileId() throws DebugException;

	/**
	 * Returns true if this stack frame is within a COBOL source location,
	 * otherwise returns false. 
	 *
	 * @return boolean
	 */
	public boolean isCobolSource();

	/**
	 * Returns the full absolute path to the SMAP file associated with this
	 * frame.
	 *
	 * @return String
	 */
	public String getSMAPSourcePath();

}
