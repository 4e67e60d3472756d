/*
 * A COBOL object value that can also hand back a JDT object.
 */
package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaObject;

public interface ICobolObject extends IJavaObject, ICobolValue {

	public IJavaObject getJavaObject();

}
