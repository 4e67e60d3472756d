/*
 * Wraps one Java stack frame of a COBOL thread and answers the debugger's frame questions for it.
 * Only the file id, the line number, the COPY text and the "this" variable are COBOL-specific. The
 * first three go through CDIDebugModel's reverse mapping, which is run again on every call rather
 * than kept. All other calls are passed straight to the Java frame. The owning CDIThread supplies
 * the thread, the debug target and the launch, so a frame is only as current as the thread that
 * created it.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolThread;

import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A stack frame of a COBOL program: the Java frame of the class the program is compiled to, with
 * its line mapped to the COBOL source through the SMAP beside the class's Java source. Where a Java
 * line has no COBOL line (isCobolSource false), the Java line stands.
 */
public class CDIStackFrame extends PlatformObject implements ICobolStackFrame {

	/**
	 * The owning COBOL thread; getThread, getCobolThread, getDebugTarget and getLaunch all answer
	 * through it, and getAdapter falls back to it.
	 */
	private final CDIThread fThread;
	private final IJavaStackFrame fFrame;
	/**
	 * Handed to CDIDebugModel for COPY REPLACING lookups and returned unchanged by
	 * getSMAPSourcePath.
	 */
	private final String fSmapPath;

	/**
	 * Nothing is looked up here: the COBOL file and line are not stored, so every query maps the
	 * Java frame again.
	 */
	public CDIStackFrame(CDIThread thread, IJavaStackFrame frame, String smapPath) {
		fThread = thread;
		fFrame = frame;
		fSmapPath = smapPath;
	}

	@Override
	public IJavaStackFrame getJavaStackFrame() {
		return fFrame;
	}

	@Override
	public ICobolThread getCobolThread() {
		return fThread;
	}

	@Override
	public IThread getThread() {
		return fThread;
	}

	/**
	 * The return type is narrowed to CDIDebugTarget, so callers get the COBOL target without a
	 * cast; getCDIDebugTarget returns the same object.
	 */
	@Override
	public CDIDebugTarget getDebugTarget() {
		return fThread.getDebugTarget();
	}

	public CDIDebugTarget getCDIDebugTarget() {
		return fThread.getDebugTarget();
	}

	@Override
	public ILaunch getLaunch() {
		return fThread.getLaunch();
	}

	@Override
	public String getSMAPSourcePath() {
		return fSmapPath;
	}

	/**
	 * The frame itself is tried first, then its thread, so a type that only the thread implements
	 * is answered with the thread; only if neither matches does the platform's adapter lookup run.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this)) {
			return adapter.cast(this);
		}
		if (adapter.isInstance(fThread)) {
			return adapter.cast(fThread);
		}
		return super.getAdapter(adapter);
	}

	/** The COBOL file id and line of the frame's Java line, or null. */
	private int[] getCobolLine() {
		// Run anew by each caller, so isCobolSource, getFileId and getLineNumber each do a
		// separate lookup; a caller needing both file and line gets two mappings.
		return CDIDebugModel.getReverseMappedLine(this);
	}

	@Override
	public boolean isCobolSource() {
		return getCobolLine() != null;
	}

	/** The SMAP id of the COBOL file the frame is in, -1 when its line has no COBOL line. */
	@Override
	public int getFileId() throws DebugException {
		int[] line = getCobolLine();
		// For example, a mapping of {2, 150} gives file id 2; a Java line with no mapping gives
		// -1.
		return line == null ? -1 : line[0];
	}

	/** The COBOL line, or the Java line where there is none. */
	@Override
	public int getLineNumber() throws DebugException {
		int[] line = getCobolLine();
		return line == null ? fFrame.getLineNumber() : line[1];
	}

	/** The COPY ... REPLACING text of the COPY member the frame is in, or null. */
	public String getCopyReplString() {
		try {
			// When the frame has no COBOL line, getFileId passes -1 on unchanged; a DebugException
			// from either call ends in null, just as when no COPY member applies.
			return CDIDebugModel.getCopyReplaceInfo(fFrame, fSmapPath, getFileId());
		}
		catch (DebugException e) {
			return null;
		}
	}

	/** The program object the frame runs in ("this"), or null in a static method. */
	public CDIVariable getTopVariable() {
		try {
			// The variables are searched by name only; each match is wrapped in a new CDIVariable
			// on every call, so two calls return different objects for the same "this".
			for (IVariable v : fFrame.getVariables()) {
				if ("this".equals(v.getName())) { //$NON-NLS-1$
					return new CDIVariable((IJavaVariable) v);
				}
			}
		}
		catch (DebugException e) {
			// not suspended
		}
		return null;
	}

@Override
	public boolean canDropToFrame() {
		// From here on, every method passes the call to the Java frame without COBOL mapping.
		return fFrame.canDropToFrame();
	}

@Override
	public boolean canForceReturn() {
		return fFrame.canForceReturn();
	}

@Override
	public boolean canResume() {
		return fFrame.canResume();
	}

@Override
	public boolean canStepInto() {
		return fFrame.canStepInto();
	}

@Override
	public boolean canStepOver() {
		return fFrame.canStepOver();
	}

@Override
	public boolean canStepReturn() {
		return fFrame.canStepReturn();
	}

@Override
	public boolean canStepWithFilters() {
		return fFrame.canStepWithFilters();
	}

@Override
	public boolean canSuspend() {
		return fFrame.canSuspend();
	}

@Override
	public boolean canTerminate() {
		return fFrame.canTerminate();
	}

@Override
	public void dropToFrame() throws DebugException {
		fFrame.dropToFrame();
	}

@Override
	public IJavaVariable findVariable(String value) throws DebugException {
		return fFrame.findVariable(value);
	}

@Override
	public void forceReturn(IJavaValue value) throws DebugException {
		fFrame.forceReturn(value);
	}

@Override
	public List<String> getArgumentTypeNames() throws DebugException {
		return fFrame.getArgumentTypeNames();
	}

@Override
	public IJavaStackFrame.Category getCategory() {
		return fFrame.getCategory();
	}

@Override
	public int getCharEnd() throws DebugException {
		return fFrame.getCharEnd();
	}

@Override
	public int getCharStart() throws DebugException {
		return fFrame.getCharStart();
	}

@Override
	public String getDeclaringTypeName() throws DebugException {
		return fFrame.getDeclaringTypeName();
	}

@Override
	public IJavaClassType getDeclaringType() throws DebugException {
		return fFrame.getDeclaringType();
	}

/**
 * Unlike getLineNumber(), this takes the line for the given stratum from the Java frame; it does
 * not use the SMAP reverse mapping.
 */
@Override
	public int getLineNumber(String value) throws DebugException {
		return fFrame.getLineNumber(value);
	}

@Override
	public IJavaVariable[] getLocalVariables() throws DebugException {
		return fFrame.getLocalVariables();
	}

@Override
	public String getMethodName() throws DebugException {
		return fFrame.getMethodName();
	}

@Override
	public String getModelIdentifier() {
		return fFrame.getModelIdentifier();
	}

@Override
	public String getName() throws DebugException {
		return fFrame.getName();
	}

@Override
	public String getReceivingTypeName() throws DebugException {
		return fFrame.getReceivingTypeName();
	}

@Override
	public IJavaReferenceType getReferenceType() throws DebugException {
		return fFrame.getReferenceType();
	}

@Override
	public IRegisterGroup[] getRegisterGroups() throws DebugException {
		return fFrame.getRegisterGroups();
	}

@Override
	public String getSignature() throws DebugException {
		return fFrame.getSignature();
	}

@Override
	public String getSourceName() throws DebugException {
		return fFrame.getSourceName();
	}

@Override
	public String getSourceName(String value) throws DebugException {
		return fFrame.getSourceName(value);
	}

@Override
	public String getSourcePath() throws DebugException {
		return fFrame.getSourcePath();
	}

@Override
	public String getSourcePath(String value) throws DebugException {
		return fFrame.getSourcePath(value);
	}

@Override
	public IJavaObject getThis() throws DebugException {
		return fFrame.getThis();
	}

/**
 * These are the Java frame's own variables, not wrapped; only getTopVariable returns a
 * CDIVariable.
 */
@Override
	public IVariable[] getVariables() throws DebugException {
		return fFrame.getVariables();
	}

@Override
	public boolean hasRegisterGroups() throws DebugException {
		return fFrame.hasRegisterGroups();
	}

@Override
	public boolean hasVariables() throws DebugException {
		return fFrame.hasVariables();
	}

@Override
	public boolean isConstructor() throws DebugException {
		return fFrame.isConstructor();
	}

@Override
	public boolean isFinal() throws DebugException {
		return fFrame.isFinal();
	}

@Override
	public boolean isNative() throws DebugException {
		return fFrame.isNative();
	}

@Override
	public boolean isObsolete() throws DebugException {
		return fFrame.isObsolete();
	}

@Override
	public boolean isOutOfSynch() throws DebugException {
		return fFrame.isOutOfSynch();
	}

@Override
	public boolean isPackagePrivate() throws DebugException {
		return fFrame.isPackagePrivate();
	}

@Override
	public boolean isPrivate() throws DebugException {
		return fFrame.isPrivate();
	}

@Override
	public boolean isProtected() throws DebugException {
		return fFrame.isProtected();
	}

@Override
	public boolean isPublic() throws DebugException {
		return fFrame.isPublic();
	}

@Override
	public boolean isStaticInitializer() throws DebugException {
		return fFrame.isStaticInitializer();
	}

@Override
	public boolean isStatic() throws DebugException {
		return fFrame.isStatic();
	}

@Override
	public boolean isStepping() {
		return fFrame.isStepping();
	}

@Override
	public boolean isSuspended() {
		return fFrame.isSuspended();
	}

@Override
	public boolean isSynchronized() throws DebugException {
		return fFrame.isSynchronized();
	}

@Override
	public boolean isSynthetic() throws DebugException {
		return fFrame.isSynthetic();
	}

@Override
	public boolean isTerminated() {
		return fFrame.isTerminated();
	}

@Override
	public boolean isVarArgs() throws DebugException {
		return fFrame.isVarArgs();
	}

@Override
	public void resetCategory() {
		fFrame.resetCategory();
	}

@Override
	public void resume() throws DebugException {
		// Resume and step act on the Java frame; the debug events they cause get COBOL sources
		// only through CDIDebugTarget's event filter, which maps a Java frame to this frame via
		// its thread.
		fFrame.resume();
	}

@Override
	public void stepInto() throws DebugException {
		fFrame.stepInto();
	}

@Override
	public void stepOver() throws DebugException {
		fFrame.stepOver();
	}

@Override
	public void stepReturn() throws DebugException {
		fFrame.stepReturn();
	}

@Override
	public void stepWithFilters() throws DebugException {
		fFrame.stepWithFilters();
	}

@Override
	public boolean supportsDropToFrame() {
		return fFrame.supportsDropToFrame();
	}

@Override
	public void suspend() throws DebugException {
		fFrame.suspend();
	}

@Override
	public void terminate() throws DebugException {
		fFrame.terminate();
	}

@Override
	public boolean wereLocalsAvailable() {
		// Passed on as is, like the other forwarded queries, so it reports the Java frame's state.
		return fFrame.wereLocalsAvailable();
	}
}
