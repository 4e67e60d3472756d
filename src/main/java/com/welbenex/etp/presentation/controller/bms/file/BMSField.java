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

	/**
	 * The OCCURS count of the field, 0 when it has no (numeric) OCCURS operand.
	 */
	public int getOccursCnt() {
		String occurs = getOperandValue("OCCURS");
		if (occurs == null) return(0);
		try {
			return(Integer.parseInt(occurs.trim()));
		} catch (NumberFormatException e) {
			return(0);
		}
	}

	/**
	 * The name the field's copy book entry (and, for an OCCURS field, its group) is written under:
	 * the field's name.
	 */
	public String getAlias() {
		return(getName());
	}
}
