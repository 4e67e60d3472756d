package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolThread;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * A COBOL breakpoint: a marker on the COBOL source backed by a Java breakpoint on the Java class
 * that the COBOL program is compiled to. The Java breakpoint is what the Java debugger installs
 * in the program; hit count, suspend policy, thread filters and the enabled state are passed on
 * to it. A breakpoint restored from its marker finds its Java breakpoint when it is first asked
 * for it (initJavaBreakpoint).
 */
public abstract class CobolBreakpoint extends Breakpoint implements ICobolBreakpoint {

	/** Marker attribute of the Java type the breakpoint is installed in. */
	protected static final String TYPE_NAME = "com.welbenex.ecd.debug.core.typeName"; //$NON-NLS-1$

	/**
	 * Held only in memory and not stored on the marker, so it is null again after a restart until
	 * initJavaBreakpoint finds it.
	 */
	private IJavaBreakpoint fJavaBreakpoint;

	/** Looks up the Java breakpoint of a breakpoint restored from its marker on the resource. */
	protected abstract void initJavaBreakpoint(IResource resource) throws CoreException;

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	@Override
	public IJavaBreakpoint getJavaBreakpoint() throws CoreException {
		// Looked up only while the marker exists. If the lookup finds nothing, it is tried again
		// on the next call.
		if (fJavaBreakpoint == null && markerExists()) {
			initJavaBreakpoint(getMarker().getResource());
		}
		return fJavaBreakpoint;
	}

	protected void setJavaBreakpoint(IJavaBreakpoint breakpoint) {
		fJavaBreakpoint = breakpoint;
	}

	/** Adds the breakpoint to the breakpoint manager, or only marks it unregistered. */
	protected void register(boolean register) throws CoreException {
		if (register) {
			// The breakpoint manager marks the breakpoint registered and announces it to its
			// listeners.
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
		}
		else {
			setRegistered(false);
		}
	}

	/** Runs the operation in the workspace as one change. */
	protected void run(IWorkspaceRunnable wr) throws DebugException {
		// The null scheduling rule is passed on to the workspace run.
		run(null, wr);
	}

	@Override
	public String getTypeName() throws CoreException {
		// Null when the marker has no type name.
		return ensureMarker().getAttribute(TYPE_NAME, (String) null);
	}

	@Override
	public boolean isInstalled() throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		return jb != null && jb.isInstalled();
	}

	@Override
	public void setEnabled(boolean enabled) throws CoreException {
		// The marker's enabled state is set first, then mirrored on the Java breakpoint.
		super.setEnabled(enabled);
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.setEnabled(enabled);
		}
	}

	@Override
	public void delete() throws CoreException {
		// The Java breakpoint is deleted before the marker, because getJavaBreakpoint may need the
		// marker to find it.
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.delete();
		}
		super.delete();
	}

	@Override
	public int getHitCount() throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		// -1 when there is no Java breakpoint.
		return jb == null ? -1 : jb.getHitCount();
	}

	@Override
	public void setHitCount(int hitCount) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.setHitCount(hitCount);
		}
	}

	@Override
	public int getSuspendPolicy() throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		// With no Java breakpoint, the default is to suspend only the thread.
		return jb == null ? IJavaBreakpoint.SUSPEND_THREAD : jb.getSuspendPolicy();
	}

	@Override
	public void setSuspendPolicy(int policy) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.setSuspendPolicy(policy);
		}
	}

	@Override
	public void setThreadFilter(ICobolThread thread) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			// The filter is set on the Java thread behind the COBOL thread.
			jb.setThreadFilter(thread.getJavaThread());
		}
	}

	@Override
	public void removeThreadFilter(ICobolDebugTarget target) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.removeThreadFilter(target.getJavaDebugTarget());
		}
	}

	@Override
	public ICobolThread getThreadFilter(ICobolDebugTarget target) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		// Null when there is no Java breakpoint, no filter for the target, or no COBOL thread for
		// the filtered Java thread.
		IJavaThread thread = jb == null ? null : jb.getThreadFilter(target.getJavaDebugTarget());
		return thread == null ? null : cobolThread(target, thread);
	}

	/** The COBOL threads of the running COBOL debug targets that the Java breakpoint is filtered to. */
	@Override
	public ICobolThread[] getThreadFilters() throws CoreException {
		List<ICobolThread> filters = new ArrayList<ICobolThread>();
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			IJavaThread[] threads = jb.getThreadFilters();
			// Every filtered Java thread is looked up in every COBOL target; Java threads with no
			// COBOL counterpart are left out.
			for (IDebugTarget target : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
				if (target instanceof ICobolDebugTarget) {
					for (IJavaThread thread : threads) {
						ICobolThread ct = cobolThread((ICobolDebugTarget) target, thread);
						if (ct != null) {
							filters.add(ct);
						}
					}
				}
			}
		}
		return filters.toArray(new ICobolThread[filters.size()]);
	}

	/** The thread of the COBOL target that stands for the Java thread, or null. */
	private static ICobolThread cobolThread(ICobolDebugTarget target, IJavaThread thread) throws DebugException {
		for (IThread t : target.getThreads()) {
			// Threads are matched by identity, not by equals.
			if (t instanceof ICobolThread && ((ICobolThread) t).getJavaThread() == thread) {
				return (ICobolThread) t;
			}
		}
		return null;
	}
}
