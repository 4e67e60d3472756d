package com.welbenex.ecd.debug.core;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;

/**
 * A COBOL-specific breakpoint. This breakpoint interface wraps a Java breakpoint, using a private {@link IJavaBreakpoint}
 * instance to perform most of the work.
 */
public interface ICobolBreakpoint extends IBreakpoint {

    /**
     * Each attribute key is prefixed with the plugin's unique identifier, so the same suffix used
     * by another plugin on the same marker cannot collide with it.
     */
    public static final String ATTR_STOP_IN_MAIN = CDIDebugPlugin.getUniqueIdentifier() + ".STOP_IN_MAIN";
    /**
     * Key for the marker flag that pauses on exceptions; it shares the plugin-identifier prefix
     * with the other keys here.
     */
    public static final String ATTR_EXCEP_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".EXCEP_PAUSE";
    /**
     * Key for the marker flag that pauses on a break; the value stored under it is read and
     * written by implementing classes.
     */
    public static final String ATTR_BREAK_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".BREAK_PAUSE";
    /**
     * Key marking a breakpoint that serves a run-to-line request rather than a user-placed stop.
     */
    public static final String ATTR_RUN_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_LINE";
    /**
     * Key marking a breakpoint that belongs to a watchpoint.
     */
    public static final String ATTR_WATCHPOINT_BREAK = CDIDebugPlugin.getUniqueIdentifier() + ".WATCHPOINT_BREAK";
    /**
     * The constant name says SQL_BREAK but the key suffix is RUN_TO_SQL, so markers already
     * persisted under the suffix must keep it.
     */
    public static final String ATTR_SQL_BREAK = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_SQL";
    /**
     * Key marking a breakpoint that serves a skip-to-line request.
     */
    public static final String ATTR_SKIP_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".SKIP_TO_LINE";
    /**
     * Key flagging a marker as COBOL-originated, as opposed to a plain Java breakpoint.
     */
    public static final String ATTR_COBOL = CDIDebugPlugin.getUniqueIdentifier() + ".COBOL";
    /**
     * The suffix is HANDLE_CONDITION without the CICS prefix; any stored marker is matched by this
     * exact string.
     */
    public static final String ATTR_CICS_HANDLE_CONDITION = CDIDebugPlugin.getUniqueIdentifier() + ".HANDLE_CONDITION";

    /**
     * Returns the underlying Java line breakpoint
     * @return the underlying Java line breakpoint
     * @throws CoreException if an exception occurs attempting to access the
     * underlying breakpoint (typically a {@link DebugException}
     */
    IJavaBreakpoint getJavaBreakpoint() throws CoreException;

    /**
     * Returns whether this breakpoint is a trigger point - meaning that when
     * hit, this breakpoint disables all other breakpoints of the same
     * target/vm
     * 
     * @return whether this breakpoint is a trigger point
     * @exception CoreException if this method fails. Reasons include:
     * <ul>
     * <li>Failure getting underlying java breakpoint property
     * </ul>
     */
    boolean isTriggerPoint() throws CoreException;

    /**
     * Sets whether this breakpoint is a trigger point - meaning that when hit,
     * this breakpoint disables all other breakpoints of the same target/vm
     * 
     * @param trigger whether this breakpoint is a trigger point
     * 
     * @exception CoreException if this method fails. Reasons include:
     * <ul>
     * <li>Failure setting underlying java breakpoint property
     * </ul>
     */
    public void setTriggerPoint(boolean trigger) throws CoreException;

    /**
     * Return the installed state of this breakpoint.
     * @return whether this breakpoint is currently installed
     * @throws CoreException if getting the underlying java breakpoint property
     * fails
     */
    boolean isInstalled() throws CoreException;


    /**
     * Get the name of the type this breakpoint is in.
     * 
     * @return type name
     */
    String getTypeName() throws CoreException;

    /**
     * Get the number of times this breakpoint needs to be hit before
     * resuming. Zero for no hit count.
     * 
     * @return int
     */
    int getHitCount() throws CoreException;

    /**
     * Sets the number of times this breakpoint needs to be hit before resuming
     * program execution. Set to zero for no hit count.
     * 
     * @param count int
     * @exception CoreException if an exception occurs attempting to access the
     * underlying breakpoint (typically a {@link DebugException}
     */
    void setHitCount(int count) throws CoreException;


    /**
     * Set the suspend policy for this breakpoint() 
     * suspend policy determines which threads should be suspended when
     * this breakpoint is hit.
     * 
     * @param policy one of org.eclipse.jdt.debug.core.IJavaBreakpoint.SUSPEND_VM &
     * org.eclipse.jdt.debug.core.IJavaBreakpoint.SUSPEND_THREAD
     * @exception CoreException if an exception occurs attempting to access the
     * underlying breakpoint (typically a {@link DebugException}
     */
    void setSuspendPolicy(int policy) throws CoreException;


    /**
     * Get the suspend policy for this breakpoint() 
     * suspend policy determines which threads should be suspended when
     * this breakpoint is hit.
     * 
     * @return an integer value representing the suspend
     * policy, one of org.eclipse.jdt.debug.core.IJavaBreakpoint.SUSPEND_VM or
     * org.eclipse.jdt.debug.core.IJavaBreakpoint.SUSPEND_THREAD
     */
    int getSuspendPolicy() throws CoreException;

    /**
     * Set a thread filter so this breakpoint only applies to the given thread.
     * At any given time, there can only be one thread filter associated with
     * the breakpoint.
     */
    void setThreadFilter(ICobolThread cobolThread) throws CoreException;

    /**
     * Remove the thread filter associated with this breakpoint
     * 
     * @param cobolTarget, the target in which the thread resides. Those threads
     * should correspond to the threads previously set with setThreadFilter().
     * The method doesn't throw any exception if the cobolTarget is unknown.
     */
    void removeThreadFilter(ICobolDebugTarget cobolTarget) throws CoreException;


    /**
     * Go through all the debug targets that exist in the environment and
     * retrieve the thread with the filter that corresponds to
     * this breakpoint. If the corresponding thread is not found, the filter is
     * removed.
     * 
     * @param cobolTarget, the target in which the filtered thread resides.
     * <p>Returns null if no thread filter is found.</p>
     * @return ICobolThread, corresponding to the filtered thread
     */
    ICobolThread getThreadFilter(ICobolDebugTarget cobolTarget) throws CoreException;

    /**
     * Returns an array of cobol threads whose ref is set to this breakpoint.
     * 
     * @return ICobolThread []
     */
    public ICobolThread [] getThreadFilters() throws CoreException;

}
