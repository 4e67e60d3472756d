/*
 * A COBOL primitive value that can also hand back a JDT primitive value.
 */
package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;

public interface ICobolPrimitiveValue extends IJavaPrimitiveValue, ICobolValue {

	public IJavaPrimitiveValue getJavaPrimitiveValue();

}
