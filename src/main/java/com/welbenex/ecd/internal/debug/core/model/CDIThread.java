/*
 * Wraps a Java thread so a debug view can show COBOL frames where the stack has them. Almost every
 * query, step and run-control call is passed unchanged to the wrapped thread. Only getStackFrames
 * adds behaviour: it swaps each Java frame whose SMAP source path CDIDebugModel finds for a
 * CDIStackFrame. It records the result in fFrames, which getCDIStackFrame, getTopStackFrame and
 * getExceptionFrame then read. The map is read and replaced only while holding this object's
 * monitor, so threads that ask for frames at the same time each see a whole map.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolThread;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IEvaluationRunnable;
import org.eclipse.jdt.debug.core.IJavaExceptionBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A thread of a COBOL debug target: the Java thread with the frames of COBOL programs (those whose
 * Java source has an SMAP beside it) shown as COBOL frames; the other frames are the Java frames.
 */
public class CDIThread extends PlatformObject implements ICobolThread {

	/**
	 * The debug target this thread belongs to, which supplies getDebugTarget and getLaunch.
	 */
	private final CDIDebugTarget fTarget;
	/**
	 * The Java thread that almost every method passes its call to.
	 */
	private final IJavaThread fThread;
	/** The frame shown for each Java frame: its COBOL frame, or the Java frame itself */
	private Map<IJavaStackFrame, IStackFrame> fFrames = new HashMap<IJavaStackFrame, IStackFrame>();

	public CDIThread(CDIDebugTarget target, IJavaThread thread) {
		fTarget = target;
		fThread = thread;
	}

	@Override
	public IJavaThread getJavaThread() {
		return fThread;
	}

	@Override
	public CDIDebugTarget getDebugTarget() {
		return fTarget;
	}

	@Override
	public ILaunch getLaunch() {
		return fTarget.getLaunch();
	}

	/**
	 * Returns this object for any type it is an instance of, for example the interfaces it
	 * implements; other types go to the platform adapter lookup.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Each call builds a new map, so frames that have left the stack since the last call are
	 * dropped from fFrames.
	 */
	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		IStackFrame[] frames = fThread.getStackFrames();
		Map<IJavaStackFrame, IStackFrame> shown = new HashMap<IJavaStackFrame, IStackFrame>();
		for (int i = 0; i < frames.length; i++) {
			// The cast assumes every frame of the Java thread is an IJavaStackFrame.
			IJavaStackFrame frame = (IJavaStackFrame) frames[i];
			IStackFrame f;
			// Only the map read holds the lock; the SMAP lookup below runs outside it.
			synchronized (this) {
				f = fFrames.get(frame);
			}
			// A frame not shown in the last call is checked here; with no SMAP path the Java frame
			// is shown as it is.
			if (f == null) {
				String smapPath = CDIDebugModel.getSMAPSourcePath(frame);
				f = smapPath == null ? frame : new CDIStackFrame(this, frame, smapPath);
			}
			shown.put(frame, f);
			// The array from the Java thread is filled in place with the frames shown and
			// returned.
			frames[i] = f;
		}
		synchronized (this) {
			// The map is replaced in one step, so getCDIStackFrame sees either the old mapping or
			// the new one, never a partly built one.
			fFrames = shown;
		}
		return frames;
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		// Goes through getStackFrames, so the top frame is the wrapped one and fFrames is
		// refreshed; an empty stack gives null.
		IStackFrame[] frames = getStackFrames();
		return frames.length == 0 ? null : frames[0];
	}

	/** The COBOL frame shown for a Java frame of the thread, or null. */
	public synchronized CDIStackFrame getCDIStackFrame(IJavaStackFrame frame) {
		// Only knows frames from the most recent getStackFrames call; a Java frame that was shown
		// as itself gives null.
		IStackFrame f = fFrames.get(frame);
		return f instanceof CDIStackFrame ? (CDIStackFrame) f : null;
	}

	/** Whether the thread is suspended by an exception breakpoint. */
	public boolean isException() {
		// Returns true only while suspended, when any breakpoint the thread reports is an
		// exception breakpoint.
		if (fThread.isSuspended()) {
			for (IBreakpoint bp : fThread.getBreakpoints()) {
				if (bp instanceof IJavaExceptionBreakpoint) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The COBOL frame nearest the top of the stack (where a COBOL program was when an exception
	 * stopped the thread in Java code it called), or null.
	 */
	public CDIStackFrame getExceptionFrame() {
		// Frames come top first, so the first CDIStackFrame is the COBOL frame nearest the top; a
		// DebugException gives null.
		try {
			for (IStackFrame f : getStackFrames()) {
				if (f instanceof CDIStackFrame) {
					return (CDIStackFrame) f;
				}
			}
		}
		catch (DebugException e) {
			// no frames: not suspended
		}
		return null;
	}

/**
 * From here on each method passes straight to the Java thread; showing COBOL frames does not
 * change how stepping or resuming works.
 */
@Override
	public boolean canResume() {
		return fThread.canResume();
	}

@Override
	public boolean canStepInto() {
		return fThread.canStepInto();
	}

@Override
	public boolean canStepOver() {
		return fThread.canStepOver();
	}

@Override
	public boolean canStepReturn() {
		return fThread.canStepReturn();
	}

@Override
	public boolean canStepWithFilters() {
		return fThread.canStepWithFilters();
	}

@Override
	public boolean canSuspend() {
		return fThread.canSuspend();
	}

@Override
	public boolean canTerminateEvaluation() {
		return fThread.canTerminateEvaluation();
	}

@Override
	public boolean canTerminate() {
		return fThread.canTerminate();
	}

@Override
	public IJavaVariable findVariable(String value) throws DebugException {
		return fThread.findVariable(value);
	}

@Override
	public IBreakpoint[] getBreakpoints() {
		return fThread.getBreakpoints();
	}

@Override
	public IJavaObject getContendedMonitor() throws DebugException {
		return fThread.getContendedMonitor();
	}

@Override
	public int getFrameCount() throws DebugException {
		return fThread.getFrameCount();
	}

@Override
	public String getModelIdentifier() {
		return fThread.getModelIdentifier();
	}

@Override
	public String getName() throws DebugException {
		return fThread.getName();
	}

@Override
	public IJavaObject[] getOwnedMonitors() throws DebugException {
		return fThread.getOwnedMonitors();
	}

@Override
	public int getPriority() throws DebugException {
		return fThread.getPriority();
	}

@Override
	public String getThreadGroupName() throws DebugException {
		return fThread.getThreadGroupName();
	}

@Override
	public IJavaThreadGroup getThreadGroup() throws DebugException {
		return fThread.getThreadGroup();
	}

@Override
	public IJavaObject getThreadObject() throws DebugException {
		return fThread.getThreadObject();
	}

@Override
	public boolean hasOwnedMonitors() throws DebugException {
		return fThread.hasOwnedMonitors();
	}

@Override
	public boolean hasStackFrames() throws DebugException {
		return fThread.hasStackFrames();
	}

@Override
	public boolean isDaemon() throws DebugException {
		return fThread.isDaemon();
	}

@Override
	public boolean isOutOfSynch() throws DebugException {
		return fThread.isOutOfSynch();
	}

@Override
	public boolean isPerformingEvaluation() {
		return fThread.isPerformingEvaluation();
	}

@Override
	public boolean isStepping() {
		return fThread.isStepping();
	}

@Override
	public boolean isSuspended() {
		return fThread.isSuspended();
	}

@Override
	public boolean isSystemThread() throws DebugException {
		return fThread.isSystemThread();
	}

@Override
	public boolean isTerminated() {
		return fThread.isTerminated();
	}

@Override
	public boolean mayBeOutOfSynch() throws DebugException {
		return fThread.mayBeOutOfSynch();
	}

@Override
	public void queueRunnable(Runnable runnable) {
		fThread.queueRunnable(runnable);
	}

@Override
	public void resume() throws DebugException {
		fThread.resume();
	}

@Override
	public void runEvaluation(IEvaluationRunnable runnable, IProgressMonitor monitor, int evaluationDetail, boolean hitBreakpoints) throws DebugException {
		fThread.runEvaluation(runnable, monitor, evaluationDetail, hitBreakpoints);
	}

@Override
	public void stepInto() throws DebugException {
		fThread.stepInto();
	}

@Override
	public void stepOver() throws DebugException {
		fThread.stepOver();
	}

@Override
	public void stepReturn() throws DebugException {
		fThread.stepReturn();
	}

@Override
	public void stepWithFilters() throws DebugException {
		fThread.stepWithFilters();
	}

@Override
	public void stop(IJavaObject object) throws DebugException {
		fThread.stop(object);
	}

@Override
	public void suspend() throws DebugException {
		fThread.suspend();
	}

@Override
	public void terminateEvaluation() throws DebugException {
		fThread.terminateEvaluation();
	}

@Override
	public void terminate() throws DebugException {
		fThread.terminate();
	}
}
