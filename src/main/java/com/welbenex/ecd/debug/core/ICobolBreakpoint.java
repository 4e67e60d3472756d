package com.welbenex.ecd.debug.core;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;

/**
 * A COBOL breakpoint backed by a Java breakpoint.
 * 
 */
public interface ICobolBreakpoint extends IBreakpoint {

	/**
	 * Breakpoint attribute storing stop in main option
	 */
	public static final String ATTR_STOP_IN_MAIN = CDIDebugPlugin.getUniqueIdentifier() + ".STOP_IN_MAIN";

	/**
	 * Breakpoint attribute storing on exception pause option
	 */
	public static final String ATTR_EXCEP_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".EXCEP_PAUSE";

	/**
	 * Breakpoint attribute storing on break pause option
	 */
	public static final String ATTR_BREAK_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".BREAK_PAUSE";

	/**
	 * Breakpoint attribute storing on run to line option
	 */
	public static final String ATTR_RUN_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_LINE";
	
	/**
	 * Breakpoint attribute storing on Watchpoint break option
	 */
	public static final String ATTR_WATCHPOINT_BREAK = CDIDebugPlugin.getUniqueIdentifier() + ".WATCHPOINT_BREAK";

	/**
	 * Breakpoint attribute storing on On SQL break option
	 */
	public static final String ATTR_SQL_BREAK = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_SQL";

	/**
	 * Breakpoint attribute storing on Skip to Line option
	 */
	public static final String ATTR_SKIP_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".SKIP_TO_LINE";

	/**
	 * Breakpoint attribute storing on COBOL option
	 */
	public static final String ATTR_COBOL = CDIDebugPlugin.getUniqueIdentifier() + ".COBOL";
	
	/**
	 * Breakpoint attribute storing on CICS handle condition option
	 */
	public static final String ATTR_CICS_HANDLE_CONDITION = CDIDebugPlugin.getUniqueIdentifier() + ".HANDLE_CONDITION";
	
	/**
	 * Breakpoint attribute storing Next Sentence option
	 */
	public static final String ATTR_NEXT_SENTENCE = CDIDebugPlugin.getUniqueIdentifier() + ".NEXT_SENTENCE";

	/**
	 * Returns the underlying Java breakpoint.
	 * 
	 * @return underlying Java breakpoint.
	 */
	public IJavaBreakpoint getJavaBreakpoint() throws CoreException;

	/**
	 * Returns whether this breakpoint is a "Trigger Point".
	 * 
	 * @return boolean
	 * @exception CoreException if unable to access the property
	 *  on this element's underlying resource
	 */
	public boolean isTriggerPoint() throws CoreException;

	/**
	 * Sets whether this breakpoint is a "Trigger Point".
	 * 
	 * @param triggerPoint value to set
	 * @exception CoreException if unable to set the property
	 *  on this element's underlying resource
	 */
	public void setTriggerPoint(boolean triggerPoint) throws CoreException;

	/**
	 * Returns whether this breakpoint is installed in this target.
	 *
	 * @return whether this breakpoint is installed in this target
	 */
	public boolean isInstalled() throws CoreException;

	/**
	 * Returns the name of the type containing this breakpoint.
	 *
	 * @return type name
	 */
	public String getTypeName() throws CoreException;

	/**
	 * Returns the hit count
	 *
	 * @return hit count
	 * @throws CoreException if unable to access the property on the underlying resource
	 */
	public int getHitCount() throws CoreException;

	/**
	 * Sets the hit count
	 *
	 * @param hitCount value
	 * @throws CoreException if unable to access the property on the underlying resource
	 */
	public void setHitCount(int hitCount) throws CoreException;

	/**
	 * Sets the suspend policy - sets the threads that get suspended when this breakpoint
	 * hits
	 *
	 * @param policy int 
	 * @throws CoreException if unable to access the property on the underlying resource
	 */
	public void setSuspendPolicy(int policy) throws CoreException;

	/**
	 * Returns the suspend policy
	 *
	 * @return  int 
	 * @throws CoreException if unable to access the property on the underlying resource
	 */
	public int getSuspendPolicy() throws CoreException;

	/**
	 * A COBOL breakpoint can be restricted to suspending at one thread.
	 * Such a restriction is called a "thread filter".
	 * Note that multiple breakpoints can restrict at the same
	 * thread simultaneously - resulting in the same behavior as
	 * restricting a single breakpoint at multiple specific threads.
	 *
	 * @param thread the thread at which this breakpoint should suspend, <code>null</code>
	 *  if the filter is to be removed	 
	 * @exception CoreException if unable to set the filter
	 */
	public void setThreadFilter( ICobolThread thread) throws CoreException;
	
	/**
	 * Removes all thread filters from this breakpoint.
	 * 
	 * @param target the target for which thread filters should be removed
	 * @exception CoreException if unable to remove the filters
	 */
	public void removeThreadFilter(ICobolDebugTarget target) throws CoreException;
	
	/**
	 * Returns the thread this breakpoint is a thread filter for, or
	 * <code>null</code> if this breakpoint is not a filter.
	 * 
	 * @param target the target on which thread filters may be installed
	 * @return the thread this breakpoint is a thread filter for, or
	 * 	<code>null</code> if this breakpoint is not a single-threaded filter.
	 * @exception CoreException if unable to access thread filter info
	 */
	public ICobolThread getThreadFilter(ICobolDebugTarget target) throws CoreException;
	
	/**
	 * A COBOL breakpoint can be restricted to suspending at specific threads.
	 * This can be performed on any active target, and so info about applicable
	 * targets can be provided by a <code>ICobolDebugTarget</code>.
	 * Targets that are not able to provide the info (VMs not supporting
	 * the following JDI features) will return an empty array:
	 * <ul>
	 * <li> VirtualMachine.canUseInstanceFilters()
	 * <li> VirtualMachine.canFilterClassPrepare()
	 * <li> VirtualMachine.canFilterClassUnload()
	 * </ul>
	 * <p>
	 * Calling this method requires that all target's VirtualMachine's
	 * be suspended, and will incur some overhead in motioning suspended
	 * threads back to the JDI client. To avoid performing this operation
	 * unnecessarily, it should only be called when the result is actually
	 * required (for example by clicking on a details button).
	 *
	 * @return thread filters installed on this breakpoint.
	 * @exception CoreException if unable to retrieve the filters
	 */
	public ICobolThread[] getThreadFilters() throws CoreException;

}
