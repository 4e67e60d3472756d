package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * A COBOL thread in the context of a particular debug target
 * 
 */
public interface ICobolThread extends IJavaThread {

	/**
	 * Returns the wrapped JDT thread.
	 */
	public IJavaThread getJavaThread();

}
