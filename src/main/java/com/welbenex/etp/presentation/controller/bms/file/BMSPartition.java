/*
 * Wraps one parsed partition macro and passes name and operand lookups straight through to it; no
 * accessor checks for a null macro.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;

public class BMSPartition {
	private BMSMacro partitionMacro;

	BMSPartition(BMSMacro partitionMacro) {
		this.partitionMacro = partitionMacro;
	}
	
	public String getName() {
		return(partitionMacro.getMacroName());
	}

	public boolean containsOperand(String operand) {
		return(partitionMacro.containsOperand(operand));
	}

	public String getOperandValue(String operand) {
		return(partitionMacro.getOperandValue(operand));
	}

	public Iterator<String> getOperands() {
		return(partitionMacro.getOperands());
	}
}
