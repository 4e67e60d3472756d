/*
 * Marks COBOL debug arrays as JDT arrays, adding no members of its own.
 */
package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaArray;

public interface ICobolArray extends IJavaArray {

}
