package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaDebugTarget;

/**
 * Debug target implementation for Java programs with COBOL augmentations.
 */
public interface ICobolDebugTarget extends IJavaDebugTarget {

	/**
	 * Returns the wrapped JDT debug target.
	 */
	public IJavaDebugTarget getJavaDebugTarget();
}
