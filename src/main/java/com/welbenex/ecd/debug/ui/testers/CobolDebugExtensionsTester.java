/*
 * Answers the isCobolThreadSuspended property test by scanning every launched debug target rather
 * than the receiver. It returns true as soon as one CDI thread in a CDI target is in an exception
 * state, or is suspended with a CDIStackFrame on top; otherwise it returns false.
 */
package com.welbenex.ecd.debug.ui.testers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;

public class CobolDebugExtensionsTester extends PropertyTester {
	public static final String PROPERTY_IS_COBOLSUSPENDED       = "isCobolThreadSuspended";
	
	public CobolDebugExtensionsTester() {
		super ();
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The property name is matched ignoring case, and receiver, args and expectedValue are
		// never read, so the answer is the same for every receiver.
		if (property.equalsIgnoreCase(PROPERTY_IS_COBOLSUSPENDED)) {
			IDebugTarget[] dtArray = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
			for (int d = 0; d < dtArray.length; d++) {
				if (dtArray[d] instanceof CDIDebugTarget) {
					CDIDebugTarget dt = (CDIDebugTarget) dtArray[d];
					IThread[] threads = dt.getThreads();
					for (int i = 0; i < threads.length; i++) {
	        			if (threads[i] instanceof CDIThread) {
	        				CDIThread cThread = (CDIThread) threads[i];
	        				if (cThread.isException()) {
	        					return true;
	        				} else if (threads[i].isSuspended()) {
	        					try {
									if (cThread.getTopStackFrame() instanceof CDIStackFrame) {
										return true;
									}
								} catch (DebugException e) {
									e.printStackTrace();
									return false;
								}
	        				}
	        			}
	        		}
				}
			}
		}
		return false;
	}
}
