/*
 * Joins the COBOL variable and JDT field variable contracts, adding nothing.
 */
package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaFieldVariable;

public interface ICobolFieldVariable extends ICobolVariable, IJavaFieldVariable {

}
