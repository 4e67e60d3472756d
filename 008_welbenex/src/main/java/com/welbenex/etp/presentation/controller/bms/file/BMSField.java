/*
 * Read-only view of one parsed macro, passing each name and operand query straight to it.
 */
package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;

public class BMSField 
{
	private BMSMacro fieldMacro;

	BMSField(BMSMacro fieldMacro) 
	{
		this.fieldMacro = fieldMacro;
	}

	public String getName() 
	{
		return fieldMacro.getMacroName();
	}
	
	public boolean containsOperand(String operandName)
	{
		return fieldMacro.containsOperand(operandName);
	}
	
	/**
	 * Returns null both for an absent operand and for a flag operand written without "=", so use
	 * containsOperand to tell them apart.
	 */
	public String getOperandValue(String operandName)
	{
		return fieldMacro.getOperandValue(operandName);
	}

	public Iterator<String> getOperands()
	{
		return fieldMacro.getOperands();
	}

}
