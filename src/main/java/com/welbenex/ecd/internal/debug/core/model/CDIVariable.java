package com.welbenex.ecd.internal.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * A variable of a COBOL frame: its Java variable, whose value is an object of the program (the
 * COBOL runtime's methods are called on it).
 */
public class CDIVariable {

	/**
	 * This is the Java variable itself; getValue reads through it on each call.
	 */
	private final IJavaVariable fVariable;

	public CDIVariable(IJavaVariable variable) {
		fVariable = variable;
	}

	public IValue getValue() throws DebugException {
		return fVariable.getValue();
	}
}
