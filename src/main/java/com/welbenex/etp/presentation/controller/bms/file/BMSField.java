package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;

/**
 * A named field inside a map, backed by one parsed macro; every accessor reads straight through to
 * that macro.
 */
public class BMSField {
	private BMSMacro fieldMacro;

	BMSField(BMSMacro fieldMacro) {
		this.fieldMacro = fieldMacro;
	}

	public String getName() {
		return(fieldMacro.getMacroName());
	}

	public boolean containsOperand(String operand) {
		return(fieldMacro.containsOperand(operand));
	}

	public String getOperandValue(String operand) {
		return(fieldMacro.getOperandValue(operand));
	}

	public Iterator<String> getOperands() {
		return(fieldMacro.getOperands());
	}
}
