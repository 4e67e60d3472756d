package com.welbenex.ecd.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

/**
 * A COBOL line breakpoint wraps a Java line breakpoint, which does the actual suspending.
 * CDIDebugModel finds the COBOL breakpoint by comparing the instance returned by
 * getJavaLineBreakpoint with ==. Replacing it with setJavaLineBreakpoint therefore changes which
 * Java breakpoint resolves to this one. Two line numbers exist: the COBOL line from
 * ILineBreakpoint and the mapped line in the generated Java type.
 */
public interface ICobolLineBreakpoint extends ICobolBreakpoint, ILineBreakpoint {

	/**
	 * Returns the underlying Java breakpoint.
	 * 
	 * @return the underlying Java line breakpoint
	 * @throws CoreException
	 */
	public IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException;

	/**
	 * Sets the underlying Java breakpoint.
	 * 
	 * @param breakpoint
	 * @throws CoreException
	 */
	public void setJavaLineBreakpoint(IJavaLineBreakpoint breakpoint) throws CoreException;

	/**
	 * Returns the line number of this line breakpoint in its Java type.
	 *  
	 * @return the line number of this line breakpoint in its Java type.
	 */
	public int getJavaLineNumber() throws CoreException;

	/**
	 * Determines Whether or not this breakpoint supports conditional breakpoints 
	 * 
	 * @return true if conditional breakpoints are supported
	 */
	public boolean supportsCondition();
	
	/**
	 * Returns the condition associated with this breakpoint or <code>null</code>
	 * if no condition is associated with this breakpoint.
	 *
	 * @return condition or <code>null</code>
	 * @exception CoreException if an exception occurs while accessing
	 *  the underlying breakpoint property indicating whether a condition
	 * 	is associated with this breakpoint
	 */
	public String getCondition() throws CoreException;
	
	/**
	 * Sets the condition associated with this breakpoint to be the given
	 * expression, or <code>null</code> to clear a breakpoint's condition.
	 * 
	 * @param condition expression to associate with this breakpoint, or <code>null</code>
	 * @exception CoreException if an exception occurs while setting the underlying
	 *  breakpoint property indicating whether a condition is associated with this breakpoint
	 */
	public void setCondition(String condition) throws CoreException;

	/**
	 * Returns whether this breakpoint's condition is enabled.
	 * 
	 * @return whether this breakpoint's condition is enabled
	 * @exception CoreException if an exception occurs querying the underlying
	 *  marker.
	 */
	public boolean isConditionEnabled() throws CoreException;

	/**
	 * Enables/disables this breakpoint's condition.
	 * 
	 * @param enabled whether to enable/disable this breakpoint's condition
	 * @exception CoreException if an exception occurs setting this breakpoint's marker.
	 */
	public void setConditionEnabled(boolean enabled) throws CoreException;
}
