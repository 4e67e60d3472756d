package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventFilter;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;

/**
 * The COBOL debug target of a launch: it stands in the launch for the Java (JDI) debug target of
 * the program's VM and passes everything on to it; its threads are COBOL threads, whose stack
 * frames of COBOL programs show COBOL lines. The Java target keeps running underneath (it installs
 * the breakpoints and handles the VM's events): the debug events it fires are passed on with the
 * COBOL target and threads as their source. switchDebugger puts the Java target back.
 */
@SuppressWarnings("restriction")
public class CDIDebugTarget extends PlatformObject implements ICobolDebugTarget, IDebugEventFilter, ILaunchListener {

	/**
	 * The Java target every call is passed to; it keeps running underneath while this target
	 * stands in the launch for it.
	 */
	private final JDIDebugTarget fTarget;
	private final boolean fAllowTerminate;
	private final boolean fAllowDisconnect;
	/** The COBOL thread of each Java thread of the target */
	private final Map<IJavaThread, CDIThread> fThreads = new HashMap<IJavaThread, CDIThread>();
	/** True while a message is sent to the program (sendMessageIDE) */
	private volatile boolean fSendingMessage;

	/**
	 * Puts a COBOL debug target in the place of the Java target in its launch.
	 *
	 * @param target the Java debug target, already removed from its launch
	 * @param allowTerminate whether the target may terminate the VM
	 * @param allowDisconnect whether the target may disconnect from the VM
	 */
	public CDIDebugTarget(JDIDebugTarget target, boolean allowTerminate, boolean allowDisconnect) {
		fTarget = target;
		fAllowTerminate = allowTerminate;
		fAllowDisconnect = allowDisconnect;
		// The filter is registered before this target joins the launch and fires CREATE, so no
		// event of the Java target reaches listeners with the Java target as its source once the
		// COBOL target is visible.
		DebugPlugin.getDefault().addDebugEventFilter(this);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
		// getLaunch asks the Java target, so the Java target must still know its launch even
		// though the launch no longer lists it.
		getLaunch().addDebugTarget(this);
		// This event's source is this target, not the Java one, so the filter passes it on
		// unchanged.
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.CREATE) });
	}

	/** Puts the Java debug target back in the launch in the place of this COBOL target. */
	public void switchDebugger() {
		// Filtering stops first, so from the switch on, events keep the Java target and threads as
		// their source.
		detach();
		ILaunch launch = getLaunch();
		launch.removeDebugTarget(this);
		launch.addDebugTarget(fTarget);
		// Once detached, this target no longer passes launchRemoved on, so the Java target is
		// registered to receive it itself.
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(fTarget);
	}

	private void detach() {
		DebugPlugin.getDefault().removeDebugEventFilter(this);
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
	}

	@Override
	public IJavaDebugTarget getJavaDebugTarget() {
		return fTarget;
	}

	/** The COBOL thread of a Java thread of this target. */
	public CDIThread getCDIThread(IJavaThread thread) {
		// Called both from event filtering and from getThreads, possibly on different threads.
		// Each Java thread always maps to the same COBOL thread, so the source of a thread event
		// matches the thread the views got from getThreads.
		synchronized (fThreads) {
			CDIThread ct = fThreads.get(thread);
			if (ct == null) {
				ct = new CDIThread(this, thread);
				fThreads.put(thread, ct);
			}
			return ct;
		}
	}

	@Override
	public IThread[] getThreads() {
		IThread[] threads = fTarget.getThreads();
		IThread[] cobol = new IThread[threads.length];
		for (int i = 0; i < threads.length; i++) {
			// Every thread of the Java target is taken to be an IJavaThread.
			cobol[i] = getCDIThread((IJavaThread) threads[i]);
		}
		return cobol;
	}

	@Override
	public IDebugTarget getDebugTarget() {
		// Elements ask their target through this, so it must be the COBOL target, not the Java
		// one.
		return this;
	}

	@Override
	public boolean canTerminate() {
		// Both the flag given at creation and the Java target must allow it.
		return fAllowTerminate && fTarget.canTerminate();
	}

	@Override
	public boolean canDisconnect() {
		// Both the flag given at creation and the Java target must allow it.
		return fAllowDisconnect && fTarget.canDisconnect();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Asking for an interface this class implements (ICobolDebugTarget, for instance) yields
		// this COBOL target rather than the Java one.
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		return super.getAdapter(adapter);
	}

	/** Whether a message can be sent to the program now (none is on its way). */
	public boolean canIDESendMessage() {
		// The flag is volatile, so the UI can read it while another thread runs the call.
		return !fSendingMessage && !isTerminated();
	}

	/**
	 * Calls a method of an object of the program in the frame's (suspended) thread and returns
	 * its result; null when the call fails, which is logged under the title.
	 *
	 * @param title what the call is for (the view or command that sends it)
	 * @param frame the COBOL frame whose thread runs the call
	 * @param object the receiver, an object of the program
	 * @param selector the method name
	 * @param signature the method's JNI signature
	 * @param args the arguments (null for none)
	 */
	public IJavaValue sendMessageIDE(String title, CDIStackFrame frame, IJavaObject object, String selector, String signature, IJavaValue[] args) {
		fSendingMessage = true;
		try {
			// A null args becomes an empty array. The last argument asks for a normal virtual call
			// rather than a call of the superclass method. The frame's thread has to be suspended
			// for the call to run.
			return object.sendMessage(selector, signature, args == null ? new IJavaValue[0] : args, frame.getCobolThread().getJavaThread(), false);
		}
		catch (DebugException e) {
			// The log message reads title, selector and signature, e.g. "Variables:
			// toString()Ljava/lang/String;".
			DebugPlugin.log(new Status(IStatus.ERROR, CDIDebugPlugin.getUniqueIdentifier(), title + ": " + selector + signature, e)); //$NON-NLS-1$
			return null;
		}
		finally {
			// Cleared in finally, so a failed call does not leave messages blocked.
			fSendingMessage = false;
		}
	}

	/**
	 * Debug events of the Java target and its threads and frames get the COBOL target, thread or
	 * frame as their source.
	 */
	@Override
	public DebugEvent[] filterDebugEvents(DebugEvent[] events) {
		List<DebugEvent> filtered = new ArrayList<DebugEvent>(events.length);
		for (DebugEvent event : events) {
			Object source = event.getSource();
			Object cobol = null;
			// A TERMINATE from the Java target ends filtering and launch listening, but the event
			// itself is still passed on with this target as its source.
			if (source == fTarget) {
				cobol = this;
				if (event.getKind() == DebugEvent.TERMINATE) {
					detach();
				}
			}
			else if (source instanceof IJavaThread && ((IJavaThread) source).getDebugTarget() == fTarget) {
				// A thread seen for the first time here gets its COBOL thread created, so it can
				// be the event's source.
				cobol = getCDIThread((IJavaThread) source);
				if (event.getKind() == DebugEvent.TERMINATE) {
					synchronized (fThreads) {
						// A terminated thread is dropped from the map after it has served as the
						// event's source. An event arriving later for it would create a new COBOL
						// thread.
						fThreads.remove(source);
					}
				}
			}
			else if (source instanceof IJavaStackFrame && ((IJavaStackFrame) source).getDebugTarget() == fTarget) {
				IJavaThread thread = (IJavaThread) ((IJavaStackFrame) source).getThread();
				cobol = getCDIThread(thread).getCDIStackFrame((IJavaStackFrame) source);
			}
			// Events of other targets, and of elements not belonging to the Java target, pass
			// through as they are.
			if (cobol == null) {
				filtered.add(event);
			}
			else {
				DebugEvent ce = new DebugEvent(cobol, event.getKind(), event.getDetail());
				// The data is copied across so listeners reading it see the same value as on the
				// Java event.
				ce.setData(event.getData());
				filtered.add(ce);
			}
		}
		return filtered.toArray(new DebugEvent[filtered.size()]);
	}

	/** When the launch is removed, the Java target ends the VM as it would have. */
	@Override
	public void launchRemoved(ILaunch launch) {
		// Launch listeners get every launch; only this target's own launch is passed on.
		if (launch == getLaunch()) {
			fTarget.launchRemoved(launch);
		}
	}

	@Override
	public void launchAdded(ILaunch launch) {
	}

	@Override
	public void launchChanged(ILaunch launch) {
	}

/**
 * From here on each call goes straight to the Java target. Thread groups, variables and values it
 * returns belong to the Java model; their threads are not COBOL threads.
 */
@Override
	public void addHotCodeReplaceListener(IJavaHotCodeReplaceListener listener) {
		fTarget.addHotCodeReplaceListener(listener);
	}

@Override
	public void breakpointAdded(IBreakpoint breakpoint) {
		fTarget.breakpointAdded(breakpoint);
	}

@Override
	public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
		fTarget.breakpointChanged(breakpoint, delta);
	}

@Override
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		fTarget.breakpointRemoved(breakpoint, delta);
	}

@Override
	public boolean canResume() {
		return fTarget.canResume();
	}

@Override
	public boolean canSuspend() {
		return fTarget.canSuspend();
	}

@Override
	public void disconnect() throws DebugException {
		fTarget.disconnect();
	}

@Override
	public IJavaVariable findVariable(String value) throws DebugException {
		return fTarget.findVariable(value);
	}

@Override
	public IJavaThreadGroup[] getAllThreadGroups() throws DebugException {
		return fTarget.getAllThreadGroups();
	}

@Override
	public String getDefaultStratum() {
		return fTarget.getDefaultStratum();
	}

@Override
	public IJavaType[] getJavaTypes(String value) throws DebugException {
		return fTarget.getJavaTypes(value);
	}

@Override
	public ILaunch getLaunch() {
		return fTarget.getLaunch();
	}

@Override
	public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
		return fTarget.getMemoryBlock(startAddress, length);
	}

@Override
	public String getModelIdentifier() {
		return fTarget.getModelIdentifier();
	}

@Override
	public String getName() throws DebugException {
		return fTarget.getName();
	}

@Override
	public IProcess getProcess() {
		return fTarget.getProcess();
	}

@Override
	public int getRequestTimeout() {
		return fTarget.getRequestTimeout();
	}

@Override
	public IJavaThreadGroup[] getRootThreadGroups() throws DebugException {
		return fTarget.getRootThreadGroups();
	}

@Override
	public String[] getStepFilters() {
		return fTarget.getStepFilters();
	}

@Override
	public String getVMName() throws DebugException {
		return fTarget.getVMName();
	}

@Override
	public String getVersion() throws DebugException {
		return fTarget.getVersion();
	}

@Override
	public boolean hasThreads() throws DebugException {
		return fTarget.hasThreads();
	}

@Override
	public boolean isDisconnected() {
		return fTarget.isDisconnected();
	}

@Override
	public boolean isFilterConstructors() {
		return fTarget.isFilterConstructors();
	}

@Override
	public boolean isFilterGetters() {
		return fTarget.isFilterGetters();
	}

@Override
	public boolean isFilterSetters() {
		return fTarget.isFilterSetters();
	}

@Override
	public boolean isFilterStaticInitializers() {
		return fTarget.isFilterStaticInitializers();
	}

@Override
	public boolean isFilterSynthetics() {
		return fTarget.isFilterSynthetics();
	}

@Override
	public boolean isOutOfSynch() throws DebugException {
		return fTarget.isOutOfSynch();
	}

@Override
	public boolean isPerformingHotCodeReplace() {
		return fTarget.isPerformingHotCodeReplace();
	}

@Override
	public boolean isStatementOnlyStepping() {
		return fTarget.isStatementOnlyStepping();
	}

@Override
	public boolean isStepFiltersEnabled() {
		return fTarget.isStepFiltersEnabled();
	}

@Override
	public boolean isStepThruFilters() {
		return fTarget.isStepThruFilters();
	}

@Override
	public boolean isSuspended() {
		return fTarget.isSuspended();
	}

@Override
	public boolean isTerminated() {
		return fTarget.isTerminated();
	}

@Override
	public boolean mayBeOutOfSynch() throws DebugException {
		return fTarget.mayBeOutOfSynch();
	}

@Override
	public IJavaValue newValue(boolean value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(byte value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(char value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(String value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(double value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(float value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(int value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(long value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue newValue(short value) {
		return fTarget.newValue(value);
	}

@Override
	public IJavaValue nullValue() {
		return fTarget.nullValue();
	}

@Override
	public void refreshState() throws DebugException {
		fTarget.refreshState();
	}

@Override
	public void removeHotCodeReplaceListener(IJavaHotCodeReplaceListener listener) {
		fTarget.removeHotCodeReplaceListener(listener);
	}

@Override
	public void resume() throws DebugException {
		fTarget.resume();
	}

@Override
	public byte[] sendCommand(byte commandSet, byte commandId, byte[] data) throws DebugException {
		return fTarget.sendCommand(commandSet, commandId, data);
	}

@Override
	public void setDefaultStratum(String value) {
		fTarget.setDefaultStratum(value);
	}

@Override
	public void setFilterConstructors(boolean value) {
		fTarget.setFilterConstructors(value);
	}

@Override
	public void setFilterGetters(boolean value) {
		fTarget.setFilterGetters(value);
	}

@Override
	public void setFilterSetters(boolean value) {
		fTarget.setFilterSetters(value);
	}

@Override
	public void setFilterStaticInitializers(boolean value) {
		fTarget.setFilterStaticInitializers(value);
	}

@Override
	public void setFilterSynthetics(boolean value) {
		fTarget.setFilterSynthetics(value);
	}

@Override
	public void setRequestTimeout(int value) {
		fTarget.setRequestTimeout(value);
	}

@Override
	public void setStatementOnlyStepping(boolean value) {
		fTarget.setStatementOnlyStepping(value);
	}

@Override
	public void setStepFiltersEnabled(boolean value) {
		fTarget.setStepFiltersEnabled(value);
	}

@Override
	public void setStepFilters(String[] values) {
		fTarget.setStepFilters(values);
	}

@Override
	public void setStepThruFilters(boolean value) {
		fTarget.setStepThruFilters(value);
	}

@Override
	public boolean supportsAccessWatchpoints() {
		return fTarget.supportsAccessWatchpoints();
	}

@Override
	public boolean supportsBreakpoint(IBreakpoint breakpoint) {
		return fTarget.supportsBreakpoint(breakpoint);
	}

@Override
	public boolean supportsForceReturn() {
		return fTarget.supportsForceReturn();
	}

@Override
	public boolean supportsHotCodeReplace() {
		return fTarget.supportsHotCodeReplace();
	}

@Override
	public boolean supportsInstanceBreakpoints() {
		return fTarget.supportsInstanceBreakpoints();
	}

@Override
	public boolean supportsInstanceRetrieval() {
		return fTarget.supportsInstanceRetrieval();
	}

@Override
	public boolean supportsModificationWatchpoints() {
		return fTarget.supportsModificationWatchpoints();
	}

@Override
	public boolean supportsMonitorInformation() {
		return fTarget.supportsMonitorInformation();
	}

@Override
	public boolean supportsRequestTimeout() {
		return fTarget.supportsRequestTimeout();
	}

@Override
	public boolean supportsSelectiveGarbageCollection() {
		return fTarget.supportsSelectiveGarbageCollection();
	}

@Override
	public boolean supportsStepFilters() {
		return fTarget.supportsStepFilters();
	}

@Override
	public boolean supportsStorageRetrieval() {
		return fTarget.supportsStorageRetrieval();
	}

@Override
	public void suspend() throws DebugException {
		fTarget.suspend();
	}

@Override
	public void terminate() throws DebugException {
		fTarget.terminate();
	}

@Override
	public IJavaValue voidValue() {
		return fTarget.voidValue();
	}
}
