package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Debug value implementation for Java programs with COBOL augmentations.
 */
public interface ICobolValue extends IJavaValue {
	
	/**
	 * Returns the wrapped JDT value. getCobolVariable links back to the owning variable.
	 * isCobolPackage fails with an exception, instead of returning false, when the value is the
	 * null value or the VM cannot be reached.
	 */
	public IJavaValue getJavaValue();

	/**
	 * get the variable to which this value belongs
	 */
	public ICobolVariable getCobolVariable();
	
	/**
	 * Returns <code>true</code> if this value represents an instance of the COBOL
	 * package declared class.
	 * 
	 * @return boolean
	 * @exception DebugException if this method fails.  Reasons include:
	 * <ul>
	 * <li>Failure communicating with the VM.  The DebugException's
	 * status code contains the underlying exception responsible for
	 * the failure.</li>
	 * <li>This value is the null value.  Thus does not represent a class.</li>
	 * </ul>
	 */
	public boolean isCobolPackage() throws DebugException;

}
